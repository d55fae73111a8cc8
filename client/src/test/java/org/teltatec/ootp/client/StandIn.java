/*
 * Starts a StubServer on port 0, so the system picks a free port, registers app-a and app-b with
 * their secrets, and builds signed clients against it. KEY_PAIR is static, so every codec that
 * codec() returns uses the same SM2 pair, and one client can decode what another encoded.
 */
package org.teltatec.ootp.client;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Properties;

import org.teltatec.ootp.client.impl.ExsCodecImpl;
import org.teltatec.ootp.client.impl.OotpClientBuilder;
import org.teltatec.ootp.client.impl.SingleKeyProviderManager;
import org.teltatec.ootp.codec.encryption.BasicPrivateKeyProvider;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.teltatec.ootp.signer.HmacSM3Signer;
import org.teltatec.ootp.stub.StubServer;

/** The stand-in server on a free port, with two apps, and clients built against it. */
public class StandIn {
    public static final KeyPair KEY_PAIR = EncryptionUtils.generateSM2KeyPair();

    public final StubServer server;
    public final String endpoint;

    public StandIn() throws IOException {
        Properties apps = new Properties();
        apps.setProperty("app-a", "secret-a");
        apps.setProperty("app-b", "secret-b");
        server = new StubServer(0, apps).start();
        endpoint = "http://localhost:" + server.getPort();
    }

    public static ExsCodecImpl codec() {
        return new ExsCodecImpl(new SingleKeyProviderManager(KEY_PAIR.getPublic(), new BasicPrivateKeyProvider(KEY_PAIR.getPrivate())));
    }

    public OotpClientBuilder builder(String app) {
        // The secret suffix is the text after the four characters "app-", e.g. app-b gives b,
        // matching the property set in the constructor.
        return OotpClientBuilder.custom().endpoint(endpoint).signer(new HmacSM3Signer(app, "secret-" + app.substring(4)));
    }

    public OotpClient client(String app) {
        return builder(app).build();
    }
}

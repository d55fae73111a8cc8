/*
 * Checks the signing interceptor against an HmacSM3 value computed separately, and checks that the
 * skip attribute leaves a request unsigned. The processor strips a leading /gw, so that prefix is
 * not part of the signed path.
 */
package org.teltatec.ootp.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.teltatec.ootp.signer.httpclient.SignerHttpRequestInterceptor;

public class SignerHttpRequestInterceptorTest {
    private final SignerHttpRequestInterceptor interceptor = new SignerHttpRequestInterceptor(
            new HmacSM3Signer("ak1", "secret1"), path -> path.replaceFirst("^/gw", ""));

    @Test
    void signsMethodPathDateAndAccessKey() throws Exception {
        // The signed path becomes /ootpapi/open/exs/api/messages/v2: getRawPath drops ?id=1 and
        // the processor removes /gw.
        HttpGet request = new HttpGet("http://localhost/gw/ootpapi/open/exs/api/messages/v2?id=1");
        interceptor.process(request, new BasicHttpContext());

        // The date is read back from the header because the signer picks it. The expected string
        // is method, path, date and access key joined by newlines.
        String date = request.getFirstHeader("x-ootp-date").getValue();
        assertEquals("ak1", request.getFirstHeader("x-ootp-access-key").getValue());
        // The expected value comes from a Bouncy Castle provider created here, not from the
        // provider in EncryptionUtils.
        Mac mac = Mac.getInstance("HmacSM3", new BouncyCastleProvider());
        mac.init(new SecretKeySpec("secret1".getBytes(StandardCharsets.UTF_8), "HmacSM3"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(
                ("GET\n/ootpapi/open/exs/api/messages/v2\n" + date + "\nak1").getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, request.getFirstHeader("x-ootp-signature").getValue());
    }

    @Test
    void leavesSkippedRequestAlone() throws Exception {
        HttpGet request = new HttpGet("http://localhost/bucket/object");
        BasicHttpContext context = new BasicHttpContext();
        // The String "true" is what triggers the skip.
        context.setAttribute("signer.skip", "true");
        interceptor.process(request, context);
        assertNull(request.getFirstHeader("x-ootp-signature"));
    }
}

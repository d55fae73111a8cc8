/*
 * Runs a command-line demo of the client library against a message, file and API service. It
 * builds one client that signs requests with HMAC-SM3 and encodes API calls with a freshly
 * generated SM2 key pair. It then sends a text message to its own app and polls, reads and
 * acknowledges it. A second client, built with a message codec over the same keys, shows the
 * stored body next to the decoded one. The demo then uploads a file and reads it back by id and by
 * URL, calls an echo endpoint in plain and encrypted form, and sends a 100,000-byte payload
 * through SmartMessageClient.
 */
package org.teltatec.ootp.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Map;
import java.util.Random;

import org.teltatec.ootp.client.ByteArrayBody;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMessageLite;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.FileClient;
import org.teltatec.ootp.client.FileInfo;
import org.teltatec.ootp.client.MessageClient;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.client.SmartMessageClient;
import org.teltatec.ootp.client.StringBody;
import org.teltatec.ootp.client.impl.ExsCodecImpl;
import org.teltatec.ootp.client.impl.OotpClientBuilder;
import org.teltatec.ootp.client.impl.SingleKeyProviderManager;
import org.teltatec.ootp.codec.encryption.BasicPrivateKeyProvider;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.teltatec.ootp.signer.HmacSM3Signer;

/**
 * 示例：对一个 OOTP Open API 服务（缺省为本机 8080 端口上的替身服务）收发消息、上传下载文件、调用开放接口。
 * <p>
 * 参数：endpoint accessKey secret，缺省为 http://localhost:8080 app-a secret-a-0001。
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Arguments are taken by position, so passing one argument replaces only the endpoint and
        // keeps the default app and secret.
        String endpoint = args.length > 0 ? args[0] : "http://localhost:8080";
        String app = args.length > 1 ? args[1] : "app-a";
        String secret = args.length > 2 ? args[2] : "secret-a-0001";

        // The key pair exists only for this run, and both codecs share this one manager, so only
        // clients built here can decode what they encode.
        KeyPair keyPair = EncryptionUtils.generateSM2KeyPair();
        SingleKeyProviderManager keys = new SingleKeyProviderManager(keyPair.getPublic(), new BasicPrivateKeyProvider(keyPair.getPrivate()));
        OotpClient client = OotpClientBuilder.custom()
                .endpoint(endpoint)
                .signer(new HmacSM3Signer(app, secret))
                .apiCodec(new ExsCodecImpl(keys))
                .build();

        // 文本消息：发给自己，轮询、读取、回执
        MessageClient messages = client.getMessageClient();
        // The recipient is the sending app itself, which lets the following poll return this
        // message.
        String id = messages.send("DEMO", app, "text/plain;charset=UTF-8", "你好，OOTP");
        System.out.println("发送文本消息：" + id);
        for (ExsMessageLite lite : messages.poll().getMessages()) {
            System.out.println("轮询到消息：" + lite.getMetadata().getId() + " " + lite.getBody());
        }
        System.out.println("读取消息：" + messages.getMessageBody(id));
        System.out.println("回执：" + messages.ack(id) + "，状态：" + messages.getMessageInfo(id).getStatus());

        // 加密消息
        MessageClient encrypted = OotpClientBuilder.custom().endpoint(endpoint).signer(new HmacSM3Signer(app, secret))
                .messageCodec(new ExsCodecImpl(keys)).build().getMessageClient();
        String secretId = encrypted.send("DEMO", app, "text/plain;charset=UTF-8", "加密的内容");
        // Read through the first client, which has no message codec, the body appears as stored;
        // the next line reads the same id through the codec.
        System.out.println("服务端保存的密文：" + messages.getMessageBody(secretId));
        System.out.println("解密后的内容：" + encrypted.getMessageBody(secretId));
        encrypted.ack(secretId);

        // 文件：上传，按 ID 和 URL 读取
        FileClient files = client.getFileClient();
        // Ten copies of the line, encoded as UTF-8.
        byte[] report = "季度报告\n".repeat(10).getBytes(StandardCharsets.UTF_8);
        FileInfo fileInfo = files.put(new ExsMessage(new ByteArrayBody(report), new ExsMetadata().withTo(app)
                .withContentType("text/plain;charset=UTF-8").addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, "报告.txt")),
                FileClient.STORAGE_DEFAULT, null);
        System.out.println("上传文件：" + fileInfo.getFileId() + " " + fileInfo.getUrl());
        System.out.println("按 ID 读取：" + read(files.getStream(fileInfo.getFileId())).length + " 字节");
        ExsMessage byUrl = files.getUri(fileInfo.getUrl());
        // The file name was added as encoded user metadata on upload, so it is decoded here.
        System.out.println("按 URL 读取：" + byUrl.getMetadata().getDecodedUserMetadata(ExsMetadata.META_FILE_NAME)
                + " " + read(byUrl.getBody().getContent()).length + " 字节");

        // 开放接口：明文和加密
        ExsMessage echo = client.getApiClient().post("/echo",
                new ExsMessage(new StringBody("明文请求"), new ExsMetadata().withContentType("text/plain;charset=UTF-8")));
        System.out.println("echo：" + new String(read(echo.getBody().getContent()), StandardCharsets.UTF_8));
        // The map is sent through the encrypting API client, and the reply is read back as a Map.
        System.out.println("加密 echo：" + client.getEncryptionApiClient().post("/echo", Map.of("amount", 100), Map.class));

        // 大的二进制内容经 SmartMessageClient 以文件传递
        SmartMessageClient smart = new SmartMessageClient(client);
        byte[] large = new byte[100_000];
        new Random().nextBytes(large);
        // The content length is set explicitly to the array size, 100,000 bytes.
        String largeId = smart.send(new ExsMessage(new ByteArrayBody(large), new ExsMetadata().withType("DEMO").withTo(app)
                .withContentType("application/octet-stream").withContentLength(large.length)));
        // The plain client prints the stored body, and the next line reads the full content back
        // through the smart client.
        System.out.println("大消息以文件引用发送：" + messages.getMessageBody(largeId));
        System.out.println("读回大消息：" + read(smart.getMessage(largeId).getBody().getContent()).length + " 字节");
        smart.ack(largeId);
        client.getHttpClient().close();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources on the parameter closes the stream once it has been read, even when
        // reading throws, so callers must not reuse the stream.
        try (in) {
            return in.readAllBytes();
        }
    }
}

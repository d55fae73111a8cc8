/*
 * Runs file, API and codec features end to end against the StubServer that StandIn starts, with
 * app-a sending and app-b receiving. Files go up by id, from disk into repo1 storage, and by put
 * with a URL. The tests also check that a default-storage upload without a receiver is refused,
 * and that file and API bodies come back after encryption. The codec and signer interceptors are
 * also wired into an HttpClient and a RestTemplate built by the test itself.
 */
package org.teltatec.ootp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.teltatec.ootp.client.httpclient.ExsCodecHttpRequestInterceptor;
import org.teltatec.ootp.client.httpclient.ExsCodecHttpResponseInterceptor;
import org.teltatec.ootp.client.impl.ExsCodecImpl;
import org.teltatec.ootp.client.spring.ExsCodecClientHttpRequestInterceptor;
import org.teltatec.ootp.signer.HmacSM3Signer;
import org.teltatec.ootp.signer.httpclient.SignerHttpRequestInterceptor;

public class FileAndApiClientTest {
    /**
     * Each line is 26 bytes (four 3-byte Chinese characters plus 14 ASCII), so 2600 bytes in all;
     * the mix makes byte-exact comparisons catch charset mistakes.
     */
    private static final byte[] CONTENT = "文件内容 file content\n".repeat(100).getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit creates one instance per test method by default, so each test gets its own server,
     * port and stored data.
     */
    private final StandIn standIn = new StandIn();

    public FileAndApiClientTest() throws Exception {
    }

    @AfterEach
    void stop() {
        // Stops the server this instance started, so the port is released between tests.
        standIn.server.stop();
    }

    private String upload(FileClient files, String storage, String to) throws Exception {
        // The file name passed here is what receivers later read back from the META_FILE_NAME user
        // metadata.
        return files.upload(storage, to, "text/plain", new ByteArrayInputStream(CONTENT), "报告.txt", CONTENT.length, 1_700_000_000_000L);
    }

    @Test
    void uploadsAndReadsBackByIdAndUrl(@TempDir Path dir) throws Exception {
        FileClient sender = standIn.client("app-a").getFileClient();
        FileClient receiver = standIn.client("app-b").getFileClient();
        // A default-storage upload names app-b as receiver; the next test shows that a null
        // receiver is refused.
        String defaultId = upload(sender, FileClient.STORAGE_DEFAULT, "app-b");
        ExsMessage file = receiver.getFile(defaultId);
        assertEquals("报告.txt", file.getMetadata().getDecodedUserMetadata(ExsMetadata.META_FILE_NAME));
        assertEquals("app-b", file.getMetadata().getTo());
        // The body stream is closed even when the assertion fails.
        try (var in = file.getBody().getContent()) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }

        Path source = Files.write(dir.resolve("data.bin"), CONTENT);
        // Second path: a file on disk goes into repo1 with a target path, and copy writes it to a
        // local file for comparison.
        String fsId = sender.uploadToFsStorage("repo1", "application/octet-stream", source.toFile(), "/in/box");
        receiver.copy(fsId, dir.resolve("copy.bin"));
        assertArrayEquals(CONTENT, Files.readAllBytes(dir.resolve("copy.bin")));

        // Third path: put returns a FileInfo whose URL is fetched directly. This metadata sets no
        // sender, yet the read-back must carry app-a.
        FileInfo info = sender.put(new ExsMessage(new ByteArrayBody(CONTENT),
                new ExsMetadata().withTo("app-b").withContentType("text/plain")
                        .addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, "报告.txt")), FileClient.STORAGE_DEFAULT, null);
        ExsMessage byUrl = receiver.getUri(info.getUrl());
        assertEquals("报告.txt", byUrl.getMetadata().getDecodedUserMetadata(ExsMetadata.META_FILE_NAME));
        assertEquals("app-a", byUrl.getMetadata().getFrom());
        try (var in = byUrl.getBody().getContent()) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void defaultStorageUploadWithoutReceiverIsRefusedBeforeRequest() {
        FileClient files = standIn.client("app-a").getFileClient();
        assertThrows(NullPointerException.class, () -> upload(files, FileClient.STORAGE_DEFAULT, null));
    }

    @Test
    void fileContentEncryptedEndToEnd(@TempDir Path dir) throws Exception {
        // Only the sender has a file codec; the plain app-b client reads the stored bytes, and
        // finding the Chinese text there would mean the content went up unencrypted.
        FileClient sender = standIn.builder("app-a").fileCodec(StandIn.codec()).build().getFileClient();
        String id = upload(sender, FileClient.STORAGE_DEFAULT, "app-b");
        try (var in = standIn.client("app-b").getFileClient().getStream(id)) {
            assertFalse(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("文件内容"));
        }
        // A receiver with the same codec shares StandIn's single key pair, so copy decodes and
        // must write the original bytes.
        standIn.builder("app-b").fileCodec(StandIn.codec()).build().getFileClient().copy(id, dir.resolve("plain.txt"));
        assertArrayEquals(CONTENT, Files.readAllBytes(dir.resolve("plain.txt")));
    }

    @Test
    void apiClientPostsMessagesAndObjects() throws Exception {
        OotpClient client = standIn.builder("app-a").apiCodec(StandIn.codec()).build();
        // The assertions rely on /echo returning the posted body; the answer is read through its
        // EntityBody entity.
        ExsMessage answer = client.getApiClient().post("/echo",
                new ExsMessage(new StringBody("你好"), new ExsMetadata().withContentType("text/plain;charset=UTF-8")));
        assertEquals("你好", EntityUtils.toString(((EntityBody) answer.getBody()).getEntity(), StandardCharsets.UTF_8));

        // Map.of compares values with equals, so age must come back as Integer 30; a Long 30 would
        // fail.
        Map<?, ?> map = client.getApiClient().post("/echo", Map.of("name", "张三", "age", 30), Map.class);
        assertEquals(Map.of("name", "张三", "age", 30), map);

        // The encrypting client must round-trip both an object and a message. The user metadata
        // must equal exactly {k=v}, so no codec entries may remain after decoding.
        ApiClient encrypting = client.getEncryptionApiClient();
        assertEquals("机密", encrypting.post("/echo", "机密", String.class));
        ExsMessage decrypted = encrypting.post("/echo", new ExsMessage(new StringBody("机密"),
                new ExsMetadata().withContentType("text/plain;charset=UTF-8").addUserMetadata("k", "v")));
        assertEquals(Map.of("k", "v"), decrypted.getMetadata().getUserMetadata());
    }

    @Test
    void codecInterceptorsOnCallersOwnClients() throws Exception {
        ExsCodecImpl codec = StandIn.codec();
        // The echo path is called directly, without OotpClient, so the interceptors are the only
        // source of signing and encryption.
        String url = standIn.endpoint + "/ootpapi/open/echo";
        // addInterceptorFirst puts each one at the head of its list, so the signer runs before the
        // codec request interceptor.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .addInterceptorFirst(new ExsCodecHttpRequestInterceptor(codec))
                .addInterceptorFirst(new SignerHttpRequestInterceptor(new HmacSM3Signer("app-a", "secret-a"), null))
                .addInterceptorFirst(new ExsCodecHttpResponseInterceptor(codec))
                .build()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity("经拦截器加密", StandardCharsets.UTF_8));
            try (var response = httpClient.execute(post)) {
                // The transform-mode header shows that the reply came back encoded; the response
                // interceptor then decodes the entity to the original text.
                assertTrue(response.getFirstHeader("x-ootp-meta-x-cmb-transform-mode") != null);
                assertEquals("经拦截器加密", EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            }
        }

        // This client only signs; encryption comes from the Spring interceptor on the
        // RestTemplate, which runs before the request reaches the HttpClient.
        try (CloseableHttpClient signing = HttpClients.custom()
                .addInterceptorFirst(new SignerHttpRequestInterceptor(new HmacSM3Signer("app-a", "secret-a"), null)).build()) {
            RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(signing));
            restTemplate.getInterceptors().add(new ExsCodecClientHttpRequestInterceptor(codec));
            byte[] body = "RestTemplate 加密".getBytes(StandardCharsets.UTF_8);
            // Using byte[] in both directions keeps text charset conversion out of the comparison.
            assertArrayEquals(body, restTemplate.postForObject(url, body, byte[].class));
        }
    }
}

/*
 * Base for the platform clients: it holds one RestTemplate and builds file upload and download on
 * it. upload sends a PUT whose headers depend on the storage kind and reads the new file id from
 * the JSON reply. Every download path goes through downloadInternal, which issues a GET and lets a
 * ResponseExtractor consume the body while the response is open. The extractors either hand the
 * body on, copy it to a file or path, or copy it to a stream, and rethrow passes caught
 * IOExceptions on unwrapped.
 */
package org.teltatec.ootp.client.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.teltatec.ootp.client.FileClient;
import org.teltatec.ootp.client.Metadata;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.client.OotpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * 客户端抽象基类。
 */
public abstract class AbstractOotpClient implements OotpClient {

    private static final Logger log = LoggerFactory.getLogger(AbstractOotpClient.class);

    /**
     * RFC-822 日期格式。
     */
    public static final String RFC822_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * RFC-822 格式日期时间格式化工具。
     */
    public static DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern(RFC822_FORMAT)
            .withZone(ZoneId.of("GMT"))
            .withLocale(Locale.US);

    /**
     * 文件 ID 字段。
     */
    public static final String FILE_ID_FIELD = "fileId";

    /**
     * {@link RestTemplate} 对象。
     */
    protected final RestTemplate restTemplate;

    /**
     * 创建客户端对象。
     *
     * @param restTemplate {@link RestTemplate} 对象
     */
    AbstractOotpClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * 获取{@link RestTemplate} 对象。
     *
     * @return {@link RestTemplate} 对象
     */
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public String upload(final String storage, final String to,
                         final String contentType, final InputStream file, final String fileName,
                         long fileSize, long lastModified, String pathInfo) throws IOException, OotpException {
        Objects.requireNonNull(storage, "storage is required.");
        Objects.requireNonNull(contentType, "contentType is required.");
        Objects.requireNonNull(file, "file is required.");
        Objects.requireNonNull(fileName, "fileName is required.");

        // With pathInfo "/a/b" and storage "fs" the path is "/upload/a/b?storage=fs"; a null
        // pathInfo gives "/upload?storage=fs", and neither part is encoded here.
        String path = "/upload";
        if (pathInfo != null) {
            path += pathInfo;
        }
        path += "?storage=" + storage;
        // The name is URL-encoded as UTF-8 so that non-ASCII names fit in a header; URLEncoder
        // turns spaces into plus signs.
        RequestEntity.BodyBuilder bodyBuilder = RequestEntity.put(URI.create(path))
                .contentType(MediaType.parseMediaType(contentType))
                .header(Metadata.HEADER_META_PREFIX + Metadata.META_FILE_NAME, URLEncoder.encode(fileName, "UTF-8"));

        // Only the file-system and default storage kinds add a routing header, and each requires
        // to; any other storage value sends neither header and ignores to.
        if (FileClient.STORAGE_FS.equals(storage)) {
            String repo = Objects.requireNonNull(to, "repo is required.");
            bodyBuilder.header(Metadata.HEADER_REPO, repo);
        } else if (FileClient.STORAGE_DEFAULT.equals(storage)) {
            Objects.requireNonNull(to, "to is required.");
            bodyBuilder.header(Metadata.HEADER_EXS_TO, to);
        }

        // Zero or less skips the header. Otherwise RFC822 uses GMT and a US locale so the text
        // does not depend on JVM defaults: epoch millisecond 0 becomes "Thu, 01 Jan 1970 00:00:00
        // GMT".
        if (lastModified > 0) {
            bodyBuilder.header(Metadata.HEADER_META_PREFIX + Metadata.META_LAST_MODIFIED, RFC822.format(Instant.ofEpochMilli(lastModified)));
        }

        if (fileSize > 0L) {
            bodyBuilder.contentLength(fileSize);
        }

        RequestEntity<InputStreamResource> requestEntity = bodyBuilder.body(new InputStreamResource(file));
        ResponseEntity<Map> responseEntity = restTemplate.exchange(requestEntity, Map.class);
        // A null body and a body without fileId both end in this OotpException, because
        // Optional.map turns a null lookup into an empty Optional.
        return (String) Optional.ofNullable(responseEntity.getBody())
                .map(m -> m.get(FILE_ID_FIELD))
                .orElseThrow(() -> new OotpException("响应内容为空", 500, "ResponseEmptyBody"));
    }

    /**
     * RestTemplate closes the response once the extractor returns, so each extractor must do all
     * of its reading of the body inside itself.
     */
    protected <T> T downloadInternal(String fileId, ResponseExtractor<T> responseExtractor) {
        Objects.requireNonNull(fileId, "fileId is required.");
        return restTemplate.execute("/file/" + fileId, HttpMethod.GET, null, responseExtractor);
    }

    public InputStream download(String fileId) {
        return downloadInternal(fileId, response -> {
            try {
                return FileCachedInputStream.create(response.getBody(), fileId);
            } catch (IOException e) {
                throw rethrow(e);
            }
        });
    }

    // 不经声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Call sites infer T as RuntimeException, so the erased cast throws the checked exception
        // undeclared and unwrapped; the method never returns, and its return type exists only so
        // callers can write throw rethrow(e).
        throw (T) thrown;
    }

    public void copy(String fileId, File destination) throws IOException {
        downloadInternal(fileId, (response) -> {
            try {
                // REPLACE_EXISTING overwrites an existing file instead of failing with
                // FileAlreadyExistsException.
                Files.copy(response.getBody(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return null;
            } catch (IOException e) {
                throw rethrow(e);
            }
        });
    }

    public void copy(String fileId, Path destination) throws IOException {
        downloadInternal(fileId, (response) -> {
            try {
                Files.copy(response.getBody(), destination, StandardCopyOption.REPLACE_EXISTING);
                return null;
            } catch (IOException e) {
                throw rethrow(e);
            }
        });
    }

    public void copy(String fileId, OutputStream outputStream) throws IOException {
        downloadInternal(fileId, (response) -> {
                    // StreamUtils.copy flushes outputStream but does not close it, so the caller
                    // still owns it.
                    StreamUtils.copy(response.getBody(), outputStream);
                    return null;
                }
        );
    }
}

/*
 * Uploads files to a file service over HTTP and downloads them either by file id or from a direct
 * URI. Requests by id use baseUrl, which is fixed at construction, while URI downloads use the
 * given address as is. put checks the message, builds an entity from body and metadata, runs it
 * through the optional codec, and turns the JSON reply into a FileInfoImpl. Every download goes
 * through getFile or getUri, which check the status, rebuild ExsMetadata from response headers,
 * optionally decode the stream and pass it to a ResponseHandler while the response is still open;
 * the public download methods differ only in that handler.
 */
package org.teltatec.ootp.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.teltatec.ootp.client.EntityBody;
import org.teltatec.ootp.client.ExsBody;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.FileClient;
import org.teltatec.ootp.client.FileInfo;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.client.OotpException;
import org.teltatec.ootp.signer.httpclient.SignerHttpRequestInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件上传请求客户端。
 *
 *
 */
public class FileClientImpl implements FileClient {

    private static final Logger log = LoggerFactory.getLogger(FileClientImpl.class);

    /**
     * Used as the last part of baseUrl when the constructor receives a null basePath.
     */
    private static final String DEFAULT_BASE_PATH = "/file-api";

    /**
     * Keys read from the JSON object that put receives on success; fileId must be present, while
     * url and objectKey may be absent and end up null in the FileInfo.
     */
    public static final String FILE_ID_FIELD = "fileId";
    public static final String FILE_URL_FIELD = "url";
    public static final String FILE_OBJECT_KEY_FIELD = "objectKey";

    /**
     * One client serves every request; each method closes only its own response through
     * try-with-resources.
     */
    private final CloseableHttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * Http请求地址前缀
     */
    private final String baseUrl;

    /**
     * Optional and mutable: when non-null, put encodes the upload entity with it and both download
     * helpers decode the content stream with it; when null, bytes pass through unchanged.
     */
    private ExsCodec codec;

    /**
     * 构造函数。
     *
     * @param endpoint           http请求地址前缀
     * @param httpClient         Http客户端
     * @param objectMapper       对象映射
     * @param basePath           基础路径（null则使用DEFAULT_BASE_PATH）
     * @param openApiContextPath OpenApi上下文路径（null则使用"/ootpapi/open"）
     */
    public FileClientImpl(URI endpoint, CloseableHttpClient httpClient, ObjectMapper objectMapper, String basePath, String openApiContextPath) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.baseUrl = endpoint.toString() + Optional.ofNullable(openApiContextPath).orElse(OotpClient.OPEN_API_CONTEXT_PATH) + Optional.ofNullable(basePath).orElse(DEFAULT_BASE_PATH);

    }

    public FileClientImpl(URI endpoint, CloseableHttpClient httpClient, ObjectMapper objectMapper) {
        // Both nulls fall back to the defaults in the five-argument constructor.
        this(endpoint, httpClient, objectMapper, null, null);
    }

    public ExsCodec getCodec() {
        return codec;
    }

    public void setCodec(ExsCodec codec) {
        this.codec = codec;
    }

    @Override
    public FileInfo put(ExsMessage message, String storage, String pathInfo) throws IOException, OotpException {

        ExsBody body = message.getBody();
        ExsMetadata metadata = message.getMetadata();

        // These checks throw NullPointerException before any request is built; the file name is
        // looked up among user metadata under META_FILE_NAME.
        Objects.requireNonNull(storage, "storage is required.");
        Objects.requireNonNull(metadata, "metadata is required.");
        Objects.requireNonNull(metadata.getContentType(), "contentType is required.");
        Objects.requireNonNull(body, "file is required.");
        Objects.requireNonNull(metadata.getUserMetadata(ExsMetadata.META_FILE_NAME), "fileName is required.");

        // STORAGE_FS additionally requires a repo and STORAGE_DEFAULT a to value; any other
        // storage value gets no extra check.
        if (STORAGE_FS.equals(storage)) {
            Objects.requireNonNull(metadata.getRepo(), "repo is required.");
        } else if (STORAGE_DEFAULT.equals(storage)) {
            Objects.requireNonNull(metadata.getTo(), "to is required.");
        }

        // pathInfo and storage are appended verbatim without URL encoding, e.g. pathInfo /a and
        // storage x give baseUrl/upload/a?storage=x.
        String path = baseUrl + "/upload";

        if (pathInfo != null) {
            path += pathInfo;
        }
        path += "?storage=" + storage;

        HttpEntity entity = AbstractMessageClient.toEntity(body, metadata);
        // Encoding happens after the entity is built, so the codec sees the final body together
        // with the metadata.
        if (codec != null) {
            entity = codec.encode(entity, metadata);
        }

        HttpPut httpPut = new HttpPut(path);
        httpPut.setEntity(entity);
        // Metadata is copied into request headers; setHeader replaces any earlier header of the
        // same name.
        metadata.toHeaders(httpPut::setHeader);
        try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            Map<?, ?> map;
            try (InputStream inputStream = response.getEntity().getContent()) {
                // The body is parsed as JSON whatever the status, so error replies can supply an
                // error field.
                map = objectMapper.readValue(inputStream, Map.class);
            } catch (JsonProcessingException e) {
                //出错的响应内容可能不是 JSON，如代理的错误页
                if (statusCode >= 200 && statusCode < 300) {
                    // A non-JSON body on a 2xx reply propagates as an error; on any other status
                    // it becomes an empty map so the status still ends in an OotpException.
                    throw e;
                }
                map = Collections.emptyMap();
            }
            if (statusCode >= 200 && statusCode < 300) {
                // A 2xx reply without fileId becomes an OotpException with code 500; a non-string
                // value here would fail the cast with ClassCastException.
                String fileId = Optional.ofNullable((String) map.get(FILE_ID_FIELD)).orElseThrow(() -> new OotpException("响应内容为空", 500, "ResponseEmptyBody"));
                URI uri = Optional.ofNullable((String) map.get(FILE_URL_FIELD)).map(URI::create).orElse(null);
                String objectKey = (String) map.get(FILE_OBJECT_KEY_FIELD);
                String etag = (String) map.get("etag");

                return new FileInfoImpl(fileId, uri, objectKey, etag);
            }
            // E.g. status 403 with {"error":"denied"} yields the message suffix 403 - denied; with
            // no error field only the status code is appended.
            String error = Optional.ofNullable(map.get("error")).map(s -> " - " + s).orElse("");
            throw new OotpException("文件上传失败：" + statusCode + error, statusCode, statusLine.getReasonPhrase());
        }
    }

    /**
     * Performs GET on baseUrl/file/{fileId} and calls the handler inside the try block, so the
     * handler must consume or copy the stream before returning, because the response is closed
     * right after.
     */
    protected <T> T getFile(String fileId, ResponseHandler<T> responseHandler) throws IOException {
        Objects.requireNonNull(fileId, "fileId is required.");

        HttpGet httpGet = new HttpGet(baseUrl + "/file/" + fileId);
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                // On failure the whole error body is read as UTF-8 into the exception message.
                String string = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                throw new OotpException("文件下载失败：" + statusCode + " - " + statusLine.getReasonPhrase() + "\n" + string, statusCode, statusLine.getReasonPhrase());
            }

            HttpEntity entity = response.getEntity();
            ContentType contentType = ContentType.get(entity);

            //getAllHeaders 会保留重复的，同名只取第一个值
            Map<String, String> headers = new HashMap<>();
            Arrays.stream(response.getAllHeaders()).forEach(h -> {
                headers.putIfAbsent(h.getName().toLowerCase(), h.getValue());   //忽略原始key的大小写
            });
            // The metadata id is set from the requested fileId rather than from headers.
            ExsMetadata metadata = ExsMetadata.fromHeaders(headers);
            metadata.setId(fileId);
            log.debug("ExsMetadata for '{}': {}", fileId, metadata);

            InputStream content = entity.getContent();
            // The handler receives the decoded stream, never the raw one, whenever a codec is set.
            if (codec != null) {
                content = codec.decode(content, metadata);
            }

            return responseHandler.handle(content, contentType, metadata);
        }
    }

    @Override
    public ExsMessage getFile(String fileId) throws IOException {

        // The content is copied into a file through FileCachedInputStream before the response
        // closes, and that file's size becomes the entity length, so the returned message can
        // still be read afterwards.
        return getFile(fileId, (inputStream, contentType, metadata) -> {
            log.debug("构建自动删除的文件缓存输入流: {}", fileId);
            FileCachedInputStream fileCachedInputStream = FileCachedInputStream.create(inputStream, fileId);
            long size = Files.size(fileCachedInputStream.getFile());
            InputStreamEntity inputStreamEntity = new InputStreamEntity(fileCachedInputStream, size, contentType);
            EntityBody entityBody = new EntityBody(inputStreamEntity);
            return new ExsMessage(entityBody, metadata);
        });
    }

    @Override
    public InputStream getStream(String fileId) throws IOException {
        log.debug("构建自动删除的文件缓存输入流：{}", fileId);
        // Same caching as getFile, but only the stream is returned and the header metadata is
        // dropped.
        return getFile(fileId, (inputStream, contentType, metadata) -> {
            return FileCachedInputStream.create(inputStream, fileId);
        });
    }

    @Override
    public void copy(String fileId, OutputStream outputStream) throws IOException {
        // The cast makes the void lambda the handler; the stream is copied while the response is
        // open, with no file cache, and the try closes only the input.
        getFile(fileId, (ResponseHandlerWithoutResult) (inputStream, contentType, metadata) -> {
            log.debug("直接将文件复制到输出流: {}", fileId);
            try (InputStream in = inputStream) {
                FileClient.copy(in, outputStream);
            }
        });
    }

    @Override
    public void copy(String fileId, Path destination) throws IOException {
        // REPLACE_EXISTING overwrites any existing destination file instead of failing.
        getFile(fileId, (ResponseHandlerWithoutResult) (inputStream, contentType, metadata) -> {
            log.debug("直接将文件复制到文件: {} -> {}", fileId, destination);
            try (InputStream in = inputStream) {
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        });
    }

    /**
     * Unlike getFile, the URI is used as given, without baseUrl, and the metadata gets no id.
     */
    protected <T> T getUri(URI uri, ResponseHandler<T> responseHandler) throws IOException {
        Objects.requireNonNull(uri, "uri is required.");

        HttpGet httpGet = new HttpGet(uri);

        // 标记不签名的场景
        BasicHttpContext httpContext = new BasicHttpContext();
        // The context is created per call, so this marker travels only with this request.
        httpContext.setAttribute(SignerHttpRequestInterceptor.ATTR_SIGNER_SKIP, "true");

        try (CloseableHttpResponse response = httpClient.execute(httpGet, httpContext)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                String string = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                throw new OotpException("文件下载失败：" + statusCode + " - " + statusLine.getReasonPhrase() + "\n" + string, statusCode, statusLine.getReasonPhrase());
            }

            Map<String, String> headers = new HashMap<>();
            // Only headers with the S3 user-metadata prefix are kept, with the prefix stripped,
            // e.g. x-amz-meta-filename: a.txt becomes filename; the first of any duplicates wins.
            Arrays.stream(response.getAllHeaders())
                    .map(h -> new AbstractMap.SimpleEntry<>(h.getName().toLowerCase(), h.getValue()))
                    .filter(entry -> entry.getKey().startsWith(S3_META_PREFIX))
                    .forEach(entry -> {
                        headers.putIfAbsent(entry.getKey().substring(S3_META_PREFIX_LENGTH), entry.getValue());    //忽略原始key的大小写
                    });
            ExsMetadata metadata = ExsMetadata.fromHeaders(headers);
            log.debug("ExsMetadata for uri: {}", metadata);

            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            if (codec != null) {
                content = codec.decode(content, metadata);
            }

            return responseHandler.handle(
                    content,
                    ContentType.get(entity),
                    metadata);
        }
    }

    @Override
    public ExsMessage getUri(URI uri) throws IOException {
        return getUri(uri, (inputStream, contentType, metadata) -> {
            log.debug("构建自动删除的文件缓存输入流：{}", uri.getHost());
            // Cached without a file id, unlike the id-based path; size and content type are
            // derived as in getFile.
            FileCachedInputStream fileCachedInputStream = FileCachedInputStream.create(inputStream);
            long size = Files.size(fileCachedInputStream.getFile());
            InputStreamEntity inputStreamEntity = new InputStreamEntity(fileCachedInputStream, size, contentType);
            EntityBody entityBody = new EntityBody(inputStreamEntity);
            return new ExsMessage(entityBody, metadata);
        });
    }

    @Override
    public InputStream getStream(URI uri) throws IOException {
        log.debug("构建自动删除的文件缓存输入流：{}", uri.getHost());
        // Returns the cached stream so it stays readable after the response is closed.
        return getUri(uri, (inputStream, contentType, metadata) -> FileCachedInputStream.create(inputStream));
    }

    @Override
    public void copy(URI uri, OutputStream outputStream) throws IOException {
        // Streams straight from the open response with no caching; only the input stream is closed
        // here.
        getUri(uri, (ResponseHandlerWithoutResult) (inputStream, contentType, metadata) -> {
            log.debug("直接将URI复制到输出流：{}", uri.getHost());
            try (InputStream in = inputStream) {
                FileClient.copy(in, outputStream);
            }
        });
    }

    @Override
    public void copy(URI uri, Path destination) throws IOException {
        // Overwrites an existing destination, as in the id-based copy.
        getUri(uri, (ResponseHandlerWithoutResult) (inputStream, contentType, metadata) -> {
            log.debug("直接将URI复制到文件: {} -> {}", uri.getHost(), destination);
            try (InputStream in = inputStream) {
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        });
    }

    private static final String S3_META_PREFIX = "x-amz-meta-";
    /**
     * Computed once from the prefix above and used to strip it from header names in getUri.
     */
    private static final int S3_META_PREFIX_LENGTH = S3_META_PREFIX.length();

    /**
     * Called by getFile and getUri while the response is open; whatever it returns is returned by
     * those helpers.
     */
    @FunctionalInterface
    interface ResponseHandler<T> {
        T handle(InputStream inputStream, ContentType contentType, ExsMetadata metadata) throws IOException;
    }

    /**
     * Lets void lambdas serve as handlers by always returning null from handle.
     */
    @FunctionalInterface
    interface ResponseHandlerWithoutResult extends ResponseHandler<Object> {
        @Override
        default Object handle(InputStream inputStream, ContentType contentType, ExsMetadata metadata) throws IOException {
            handleWithoutResult(inputStream, contentType, metadata);
            return null;
        }

        void handleWithoutResult(InputStream inputStream, ContentType contentType, ExsMetadata metadata) throws IOException;
    }

    /**
     * Immutable result of put; only this class can construct it, and url, objectKey and etag may
     * be null.
     */
    @ToString
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    private static class FileInfoImpl implements FileInfo {
        private final String fileId;
        private final URI url;
        private final String objectKey;
        private final String etag;
    }
}

/*
 * Metadata of a message or file, converted to and from HTTP headers. toHeaders writes each
 * non-null field under its header name, writes last-modified as RFC-822 text, and writes each user
 * entry with the meta prefix. fromHeaders reads the same names back from a map whose keys must
 * already be lowercase, sorting meta-prefixed headers into last-modified or user metadata.
 * Content-Length is read but never written, because the request entity decides it. The with* and
 * add* methods return this so calls can be chained.
 */
package org.teltatec.ootp.client;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import lombok.Data;
import org.teltatec.ootp.signer.AbstractSigner;
import org.teltatec.ootp.signer.Signer;

/**
 * EXS 消息或文件的元数据。用户元数据以 {@link #HEADER_META_PREFIX} 开头的请求头/响应头传递，
 * last-modified 为 RFC-822 格式。
 */
@Data
public class ExsMetadata implements Metadata {
    /**
     * 内容摘要的头名称。
     */
    public static final String HEADER_CONTENT_HASH = Signer.HEADER_NAME_PREFIX + "content-hash";

    private String id;
    private String type;
    private String from;
    private String to;
    private String repo;
    private String contentType;
    private Long contentLength;
    private String contentHash;
    private Date lastModified;
    /**
     * Starts empty so entries can be added at once; the Lombok setter can replace it with another
     * map.
     */
    private Map<String, String> userMetadata = new HashMap<>();

    public ExsMetadata withType(String type) {
        this.type = type;
        return this;
    }

    public ExsMetadata withTo(String to) {
        this.to = to;
        return this;
    }

    public ExsMetadata withRepo(String repo) {
        this.repo = repo;
        return this;
    }

    public ExsMetadata withContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Takes a primitive long, so it cannot clear the length; setContentLength(null) does that.
     */
    public ExsMetadata withContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public ExsMetadata withLastModified(Date lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Exact-key lookup; keys filled by fromHeaders are the lowercase remainder after the prefix.
     */
    public String getUserMetadata(String name) {
        return userMetadata.get(name);
    }

    /**
     * A second call with the same name replaces the earlier value.
     */
    public ExsMetadata addUserMetadata(String name, String value) {
        userMetadata.put(name, value);
        return this;
    }

    /**
     * 以 URL 编码（UTF-8）保存用户元数据，用于文件名等非 ASCII 的值。
     */
    public ExsMetadata addEncodedUserMetadata(String name, String value) {
        // Form encoding turns spaces into + and non-ASCII characters into UTF-8 percent escapes,
        // e.g. "报告 a.pdf" becomes "%E6%8A%A5%E5%91%8A+a.pdf".
        return addUserMetadata(name, URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Gives null when the entry is absent; otherwise it reverses addEncodedUserMetadata, turning +
     * back into a space.
     */
    public String getDecodedUserMetadata(String name) {
        return Optional.ofNullable(getUserMetadata(name))
                .map(v -> URLDecoder.decode(v, StandardCharsets.UTF_8))
                .orElse(null);
    }

    /**
     * 把元数据写成请求头。不写 Content-Length：由请求实体决定。
     *
     * @param headerSetter 如 {@code request::setHeader}
     */
    public void toHeaders(BiConsumer<String, String> headerSetter) {
        // Wraps the caller's setter so null fields are skipped instead of being passed on.
        BiConsumer<String, String> setter = (name, value) -> {
            if (value != null) {
                headerSetter.accept(name, value);
            }
        };
        // Fixed fields are written first in this order, then user entries in HashMap iteration
        // order, which is unspecified.
        setter.accept(HEADER_EXS_ID, id);
        setter.accept(HEADER_EXS_TYPE, type);
        setter.accept(HEADER_EXS_FROM, from);
        setter.accept(HEADER_EXS_TO, to);
        setter.accept(HEADER_REPO, repo);
        setter.accept(HEADER_CONTENT_TYPE, contentType);
        setter.accept(HEADER_CONTENT_HASH, contentHash);
        // Formatted in GMT with the pattern's whole seconds, so a round trip through fromHeaders
        // drops any milliseconds.
        setter.accept(HEADER_META_PREFIX + META_LAST_MODIFIED,
                lastModified == null ? null : AbstractSigner.RFC822.format(lastModified.toInstant()));
        // Each user entry is written under the meta prefix, and an entry with a null value is
        // skipped like any other field.
        userMetadata.forEach((name, value) -> setter.accept(HEADER_META_PREFIX + name, value));
    }

    /**
     * 从小写名称的头读取元数据。
     *
     * @param headers 头名称（小写）和值
     * @return 元数据
     */
    public static ExsMetadata fromHeaders(Map<String, String> headers) {
        // Keys are looked up exactly, so a map with mixed-case names finds nothing; getMessage
        // lowercases names before calling this.
        ExsMetadata metadata = new ExsMetadata();
        metadata.setId(headers.get(HEADER_EXS_ID));
        metadata.setType(headers.get(HEADER_EXS_TYPE));
        metadata.setFrom(headers.get(HEADER_EXS_FROM));
        metadata.setTo(headers.get(HEADER_EXS_TO));
        metadata.setRepo(headers.get(HEADER_REPO));
        metadata.setContentType(headers.get(HEADER_CONTENT_TYPE));
        metadata.setContentHash(headers.get(HEADER_CONTENT_HASH));
        // A non-numeric Content-Length throws NumberFormatException.
        Optional.ofNullable(headers.get(HEADER_CONTENT_LENGTH))
                .ifPresent(s -> metadata.setContentLength(Long.parseLong(s)));
        headers.forEach((name, value) -> {
            if (!name.startsWith(HEADER_META_PREFIX)) {
                return;
            }
            // The remainder after the prefix becomes the key, e.g. a header named prefix +
            // "filename" yields the key filename.
            String key = name.substring(HEADER_META_PREFIX_LENGTH);
            if (META_LAST_MODIFIED.equals(key)) {
                // Parsed with the same formatter toHeaders uses; text in any other format throws
                // DateTimeParseException.
                metadata.setLastModified(Date.from(ZonedDateTime.parse(value, AbstractSigner.RFC822).toInstant()));
            } else {
                metadata.addUserMetadata(key, value);
            }
        });
        return metadata;
    }
}

/*
 * Base for request signers. sign stamps the current time and builds the string to sign from
 * method, resource path, date and access key. The subclass computes the signature from that
 * string. Each call returns a new header map ordered access key, date, signature.
 */
package org.teltatec.ootp.signer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 签名方案：待签名串为 {@code 方法\n资源路径\n日期\naccessKey}，日期为 RFC-822 格式（GMT），
 * 签名由子类计算；accessKey、日期和签名分别写入 {@link #HEADER_ACCESS_KEY}、{@link #HEADER_DATE} 和
 * {@link #HEADER_SIGNATURE}。
 */
public abstract class AbstractSigner implements Signer {
    /**
     * The US locale keeps day and month names in English whatever the JVM locale is, and the
     * pattern carries whole seconds only.
     */
    public static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
            .withZone(ZoneId.of("GMT"))
            .withLocale(Locale.US);

    private final String accessKey;

    protected AbstractSigner(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public static String stringToSign(String method, String resourcePath, String date, String accessKey) {
        // Joined with newlines and no trailing newline, e.g. stringToSign("GET", "/p", "D", "ak")
        // gives "GET\n/p\nD\nak".
        return method + "\n" + resourcePath + "\n" + date + "\n" + accessKey;
    }

    /**
     * 计算待签名串的签名。
     */
    protected abstract String calculateSignature(String stringToSign);

    @Override
    public Map<String, String> sign(String method, String resourcePath) {
        // The same date string goes into both the header and the signed text, so a receiver can
        // rebuild the string to sign from the headers.
        String date = RFC822.format(Instant.now());
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(HEADER_ACCESS_KEY, accessKey);
        headers.put(HEADER_DATE, date);
        headers.put(HEADER_SIGNATURE, calculateSignature(stringToSign(method, resourcePath, date, accessKey)));
        return headers;
    }
}

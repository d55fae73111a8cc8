/*
 * Text body whose string is encoded to bytes once at construction, by default as UTF-8, while the
 * original string stays available through getString.
 */
package org.teltatec.ootp.client;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

/**
 * 文本消息体，缺省使用 UTF-8 编码。
 */
public class StringBody extends ByteArrayBody {
    @Getter
    private final String string;

    public StringBody(String string) {
        this(string, StandardCharsets.UTF_8);
    }

    public StringBody(String string, Charset charset) {
        // The bytes are fixed here and the charset is not kept, so readers must learn it from
        // elsewhere, such as the content type.
        super(string.getBytes(charset));
        this.string = string;
    }
}

/*
 * Unchecked error for failed Open API calls. Constructors without a status set statusCode to -1
 * and reason to null, so callers can tell transport or serialisation errors from server replies.
 */
package org.teltatec.ootp.client;

import lombok.Getter;

/**
 * 调用 OOTP Open API 出错。带有响应状态码（或 v1 接口的错误码）时可以通过 {@link #getStatusCode()} 取得。
 */
@Getter
public class OotpException extends RuntimeException {
    private final int statusCode;
    private final String reason;

    public OotpException(String message) {
        this(message, (Throwable) null);
    }

    public OotpException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
        this.reason = null;
    }

    /**
     * Used for non-2xx replies: it carries the HTTP status and its reason phrase, with no cause
     * attached.
     */
    public OotpException(String message, int statusCode, String reason) {
        super(message);
        this.statusCode = statusCode;
        this.reason = reason;
    }
}

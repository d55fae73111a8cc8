package org.teltatec.ootp.signer;

import java.util.Map;

/**
 * 请求签名。签名写入以 {@link #HEADER_NAME_PREFIX} 开头的请求头，其他请求头不参与签名。
 */
public interface Signer {
    /**
     * OOTP 请求头名称的前缀。
     */
    String HEADER_NAME_PREFIX = "x-ootp-";

    /**
     * AbstractSigner fills these three headers. They all share HEADER_NAME_PREFIX, so the signing
     * headers can be picked out from the rest.
     */
    String HEADER_ACCESS_KEY = HEADER_NAME_PREFIX + "access-key";
    String HEADER_DATE = HEADER_NAME_PREFIX + "date";
    String HEADER_SIGNATURE = HEADER_NAME_PREFIX + "signature";

    /**
     * 为请求签名。
     *
     * @param method       请求方法，如 GET
     * @param resourcePath 资源路径（不含查询参数）
     * @return 需要加入请求的头
     */
    Map<String, String> sign(String method, String resourcePath);
}

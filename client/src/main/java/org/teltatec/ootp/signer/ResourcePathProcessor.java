/*
 * Rewrites the raw request path just before it is signed.
 */
package org.teltatec.ootp.signer;

/**
 * 签名前处理资源路径，例如去掉网关加上的路径前缀。
 */
@FunctionalInterface
public interface ResourcePathProcessor {
    String process(String resourcePath);
}

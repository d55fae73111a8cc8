package org.teltatec.ootp.client.impl;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * 用于配置{@link org.apache.http.impl.client.HttpClientBuilder}的接口。
 * <p>
 * 该接口提供了一个函数式接口用于配置一般的{@link  org.apache.http.impl.client.HttpClientBuilder}，以定制底层 HTTP 客户端。
 * 通过实现此接口，用户可以覆盖、增强或追加特定的功能到默认的 HTTP 客户端行为。
 *
 */
@FunctionalInterface
public interface HttpClientConfigurer {
    /**
     * 配置给定的 HttpClientBuilder 实例。
     * 此方法应实现配置 HTTP 客户端构建器的自定义逻辑。
     *
     * @param httpClientBuilder 待配置的 HttpClientBuilder 实例
     */
    void configure(HttpClientBuilder httpClientBuilder);

    /**
     * {@link RequestConfig} 的配置接口。
     */
    @FunctionalInterface
    interface RequestConfigConfigurer {
        /**
         * 配置给定的 {@link RequestConfig.Builder} 实例。
         *
         * @param builder RequestConfig Builder 实例
         */
        void configure(RequestConfig.Builder builder);
    }
}

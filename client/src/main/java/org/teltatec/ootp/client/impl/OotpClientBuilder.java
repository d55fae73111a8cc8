/*
 * Assembles an OotpClient from fluent settings. The setters only store values. build() checks that
 * an endpoint and a signer are set, then creates one pooled Apache CloseableHttpClient that signs
 * each request. It then picks a V1 or V2 message client and creates a file client, an API client
 * and, if an API codec is set, a second API client that uses it. All of these share that HTTP
 * client and one ObjectMapper, so closing the returned client closes the connection pool for all
 * of them.
 */
package org.teltatec.ootp.client.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.VersionInfo;
import org.teltatec.ootp.client.ApiClient;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.FileClient;
import org.teltatec.ootp.client.MessageClient;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.signer.AbstractSigner;
import org.teltatec.ootp.signer.ResourcePathProcessor;
import org.teltatec.ootp.signer.Signer;
import org.teltatec.ootp.signer.httpclient.SignerHttpRequestInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OotpClientBuilder {

    private static final Logger log = LoggerFactory.getLogger(OotpClientBuilder.class);

    /**
     * User-agent fragment that HttpClient's VersionInfo reports for the HttpClient library on the
     * classpath; it is embedded in DEFAULT_USER_AGENT.
     */
    public static final String HTTP_VERSION = VersionInfo.getUserAgent("Apache-HttpClient", "org.apache.http.client", HttpClientBuilder.class);

    public static final String PACKAGE_VERSION = OotpClientBuilder.class.getPackage().getImplementationVersion();

    /**
     * Computed once when the class loads. PACKAGE_VERSION is null when the jar manifest has no
     * Implementation-Version, and then the " vX" part is left out, giving "Ootp Java Client <http
     * version> (<os name>; <os version>; <os arch>)".
     */
    public static final String DEFAULT_USER_AGENT = String.format("Ootp Java Client%s %s (%s; %s; %s)",
            (PACKAGE_VERSION != null ? (" v" + PACKAGE_VERSION) : ""), HTTP_VERSION,
            System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));


    private URI endpoint;
    private String systemId;
    private Signer signer;
    private ObjectMapper objectMapper;
    /**
     * When false, build() creates V2MessageClientImpl; only useVersion1() switches to
     * V1MessageClientImpl.
     */
    private boolean version1 = false;

    private String messageBasePath;
    private String fileBasePath;
    private String openApiContextPath;


    private String userAgent;
    private ExsCodec messageCodec;
    private ExsCodec fileCodec;
    private ExsCodec apiCodec;

    /**
     * Passed only to the message client; the file and API clients never receive it.
     */
    private boolean defaultCjkExtensionEnabled;
    private ResourcePathProcessor resourcePathProcessor;

    /**
     * Final lists that the bulk setters clear and refill in place; build() applies their entries
     * in insertion order.
     */
    private final List<HttpClientConfigurer> httpClientConfigurers = new ArrayList<>();
    private final List<HttpClientConfigurer.RequestConfigConfigurer> requestConfigConfigurers = new ArrayList<>();

    /**
     * Instances come only from custom() or the defaultClient factories.
     */
    private OotpClientBuilder() {
    }

    /**
     * Create default OotpClient.
     *
     * @param endpoint {@code endpoint} is the API host endpoint or your custom domain
     * @param signer   {@link Signer} instance
     * @return OotpClient
     */
    public static OotpClient defaultClient(URI endpoint, Signer signer) {
        // Leaves every other setting at its default, so it yields a V2 message client, a default
        // ObjectMapper and no codecs.
        return new OotpClientBuilder()
                .endpoint(endpoint)
                .signer(signer)
                .build();
    }

    /**
     * Create default OotpClient.
     *
     * @param endpoint {@code endpoint} is the API host endpoint or your custom domain
     * @param signer   {@link Signer} instance
     * @return OotpClient
     */
    public static OotpClient defaultClient(String endpoint, Signer signer) {
        // URI.create throws IllegalArgumentException for a malformed string before any client is
        // built.
        return defaultClient(URI.create(endpoint), signer);
    }

    public static OotpClientBuilder custom() {
        return new OotpClientBuilder();
    }


    public OotpClientBuilder signer(Signer signer) {
        this.signer = signer;
        return this;
    }

    public OotpClientBuilder endpoint(URI endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public OotpClientBuilder endpoint(String endpoint) {
        this.endpoint = URI.create(endpoint);
        return this;
    }

    @Deprecated
    public OotpClientBuilder basePath(String basePath) {
        return this;
    }

    public OotpClientBuilder messageBasePath(String messageBasePath) {
        this.messageBasePath = messageBasePath;
        return this;
    }

    public OotpClientBuilder fileBasePath(String fileBasePath) {
        this.fileBasePath = fileBasePath;
        return this;
    }

    public OotpClientBuilder openApiContextPath(String openApiContextPath) {
        this.openApiContextPath = openApiContextPath;
        return this;
    }

    public OotpClientBuilder systemId(String systemId) {
        this.systemId = systemId;
        return this;
    }

    public OotpClientBuilder objectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        return this;
    }

    public OotpClientBuilder useVersion1() {
        this.version1 = true;
        return this;
    }

    public OotpClientBuilder userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public OotpClientBuilder messageCodec(ExsCodec codec) {
        this.messageCodec = codec;
        return this;
    }

    public OotpClientBuilder fileCodec(ExsCodec codec) {
        this.fileCodec = codec;
        return this;
    }

    public OotpClientBuilder apiCodec(ExsCodec codec) {
        this.apiCodec = codec;
        return this;
    }

    public OotpClientBuilder defaultCjkExtensionEnabled(boolean defaultCjkExtensionEnabled) {
        this.defaultCjkExtensionEnabled = defaultCjkExtensionEnabled;
        return this;
    }

    public OotpClientBuilder addHttpClientConfigurer(HttpClientConfigurer configurer) {
        this.httpClientConfigurers.add(configurer);
        return this;
    }

    /**
     * Replaces the list instead of appending to it; passing null leaves it empty.
     */
    public OotpClientBuilder httpClientConfigurers(List<HttpClientConfigurer> configurers) {
        this.httpClientConfigurers.clear();
        if (configurers != null) {
            this.httpClientConfigurers.addAll(configurers);
        }
        return this;
    }


    public OotpClientBuilder addHttpClientRequestConfigConfigurer(HttpClientConfigurer.RequestConfigConfigurer requestConfigConfigurer) {
        this.requestConfigConfigurers.add(requestConfigConfigurer);
        return this;
    }

    /**
     * Same replace semantics as httpClientConfigurers: null clears, otherwise the contents are
     * copied in.
     */
    public OotpClientBuilder httpClientRequestConfigConfigurers(List<HttpClientConfigurer.RequestConfigConfigurer> requestConfigConfigurers) {
        this.requestConfigConfigurers.clear();
        if (requestConfigConfigurers != null) {
            this.requestConfigConfigurers.addAll(requestConfigConfigurers);
        }
        return this;
    }


    public OotpClientBuilder resourcePathProcessor(ResourcePathProcessor resourcePathProcessor) {
        this.resourcePathProcessor = resourcePathProcessor;
        return this;
    }


    /**
     * Builds the single HTTP client shared by every sub-client. Redirects, retries, cookies and
     * auth caching are off, and the pool allows 20 connections in total and 20 per route.
     */
    private CloseableHttpClient buildCloseableHttpClient() {
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .disableAuthCaching()
                .disableCookieManagement()
                .disableRedirectHandling()
                .disableAutomaticRetries()
                .setMaxConnPerRoute(20)
                .setMaxConnTotal(20);

        // Configurers run after the defaults, so they can override the pool sizes or the disabled
        // features.
        this.httpClientConfigurers.forEach((c) -> c.configure(httpClientBuilder));

        // Values are milliseconds: 3 s to lease a pooled connection, 5 s to connect and 30 s of
        // socket inactivity.
        RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectionRequestTimeout(3000)
                .setConnectTimeout(5000)
                .setSocketTimeout(30000);

        // Each configurer receives the builder already holding these timeouts and may override
        // them before build() freezes the RequestConfig.
        this.requestConfigConfigurers.forEach(c -> c.configure(builder));

        httpClientBuilder.setDefaultRequestConfig(builder.build());

        // User agent and signer interceptor are set after the configurers, so a user agent set by
        // a configurer is replaced by buildUserAgent().
        return httpClientBuilder
                .setUserAgent(buildUserAgent())
                .addInterceptorFirst(new SignerHttpRequestInterceptor(signer, resourcePathProcessor))
                .build();
    }


    /**
     * Precedence: explicit userAgent, then the default plus systemId, then the default plus an
     * access-key prefix, then the bare default.
     */
    private String buildUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }

        // 如果 systemID 已知，那么 User-Agent 中带上 systemID
        if (systemId != null) {
            return DEFAULT_USER_AGENT + " (" + systemId + ")";
        }

        // 如果 signer 是 AbstractSigner 实例，取其 accessKey 的前 10 个字符（通常能区分不同用户）
        // 但是应该不推荐，不如直接设置 userAgent
        if (signer instanceof AbstractSigner) {
            String accessKey = ((AbstractSigner) signer).getAccessKey();
            // Truncates to 10 characters: a 14-character key "abcdefghijklmn" becomes
            // "abcdefghij"; a key of 10 characters or fewer is used whole.
            accessKey = accessKey.length() > 10 ? accessKey.substring(0, 10) : accessKey;
            return DEFAULT_USER_AGENT + " (" + accessKey + ")";
        }

        return DEFAULT_USER_AGENT;
    }


    public OotpClient build() {
        // Both checks throw NullPointerException before the HTTP client or any sub-client is
        // created.
        Objects.requireNonNull(endpoint, "必须设置 endpoint");
        Objects.requireNonNull(signer, "signer 不能为空");

        CloseableHttpClient httpClient = buildCloseableHttpClient();

        // A supplied mapper is used as is; otherwise a new one ignores unknown or ignored JSON
        // properties and allows serializing beans that have no properties.
        ObjectMapper objectMapper = Optional.ofNullable(this.objectMapper)
                .orElseGet(() -> new ObjectMapper()
                        .disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
                        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                );


        AbstractMessageClient messageClient;

        if (version1) {
            messageClient = new V1MessageClientImpl(endpoint, httpClient, objectMapper, messageBasePath, openApiContextPath);
        } else {
            messageClient = new V2MessageClientImpl(endpoint, httpClient, objectMapper, messageBasePath, openApiContextPath);
        }
        messageClient.setDefaultCjkExtensionEnabled(defaultCjkExtensionEnabled);


        // The file client is always created, with its own base path but the same HTTP client,
        // mapper and context path.
        FileClientImpl fileClient = new FileClientImpl(endpoint, httpClient, objectMapper, fileBasePath, openApiContextPath);

        // A codec is set only when one was given; otherwise each client keeps whatever codec its
        // constructor provides.
        Optional.ofNullable(messageCodec).ifPresent(messageClient::setCodec);
        Optional.ofNullable(fileCodec).ifPresent(fileClient::setCodec);


        ApiClientImpl apiClient = new ApiClientImpl(endpoint, httpClient, objectMapper, openApiContextPath);
        // Stays null when no apiCodec is set. A separate instance carries the codec so that the
        // plain apiClient never has one.
        ApiClientImpl encryptionApiClient = null;
        if (apiCodec != null) {
            encryptionApiClient = new ApiClientImpl(endpoint, httpClient, objectMapper, openApiContextPath);
            encryptionApiClient.setCodec(apiCodec);
        }

        return new OotpClientImpl(
                messageClient,
                fileClient,
                apiClient,
                encryptionApiClient,
                httpClient
        );
    }


    @Data
    static class OotpClientImpl implements OotpClient, AutoCloseable {
        private final MessageClient messageClient;
        private final FileClient fileClient;
        private final ApiClient apiClient;
        private final ApiClient encryptionApiClient;

        private final CloseableHttpClient httpClient;

        @Override
        public void close() throws Exception {
            // 多次调用 messageClient.close 和 fileClient.close，会多次关闭 httpClient
            // 直接关闭 httpClient 就可以了
            if (httpClient != null) {
                log.info("关闭 HttpClient");
                // Any exception from closing is swallowed, so close() never propagates a failure
                // from the HTTP client.
                try {
                    httpClient.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}

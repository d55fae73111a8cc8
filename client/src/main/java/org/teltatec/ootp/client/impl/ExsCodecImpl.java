/*
 * Encodes outgoing HTTP entities and streams through a chain of codecs, and decodes incoming ones,
 * using key providers looked up per peer. On the encoding path, skip decides whether to act at
 * all, buildEncodeContext gathers the recipient's keys, and getEncoder picks the codec chain. The
 * encoded bytes are hashed with SM3 as they pass and are buffered in memory or in a temp file once
 * they exceed the size threshold. On the decoding path, optional per-sender configurers run first,
 * then the transform-mode metadata decides whether to decode and which original size to restore.
 * Every public method changes the passed ExsMetadata in place, so callers must keep using that
 * same metadata object with the returned content.
 */
package org.teltatec.ootp.client.impl;

import cn.hutool.core.io.IoUtil;

import com.emc.codec.compression.CompressionConstants;
import com.emc.codec.encryption.EncryptionCodec;
import com.emc.codec.encryption.EncryptionConstants;
import com.emc.codec.encryption.EncryptionUtil;
import com.emc.codec.util.CodecUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.ExsMetadataConfigurerProvider;
import org.teltatec.ootp.client.KeyProviderManager;
import org.teltatec.ootp.codec.Codec;
import org.teltatec.ootp.codec.CodecDecoder;
import org.teltatec.ootp.codec.CodecEncoder;
import org.teltatec.ootp.codec.binary.BinaryEncodeConstants;
import org.teltatec.ootp.codec.encryption.EncryptionException;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.teltatec.ootp.codec.encryption.sm4.SM4EncryptionCodec;
import org.teltatec.ootp.codec.encryption.sm4.SM4EncryptionConstants;
import org.teltatec.ootp.codec.encryption.smx.SMXEncryptionCodec;
import org.teltatec.ootp.codec.encryption.smx.SMXEncryptionConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExsCodecImpl implements ExsCodec {
    private static final Logger log = LoggerFactory.getLogger(ExsCodecImpl.class);
    /**
     * 默认的编码加密规则：SMX 加密，再做 base64 编码
     */
    public static final String[] DEFAULT_ENCODE_SPECS = {"SMX:SM4/CBC/PKCS5Padding", "BIN:base64"};
    //1M
    public static final long DEFAULT_DISK_CACHE_SIZE_THRESHOLD = 1024 * 1024;
    /**
     * Built once from encodeSpecs and shared by every call unless the message metadata names a
     * different chain.
     */
    private final CodecEncoder encoder;
    /**
     * Holds no spec list of its own; it reads the chain from each message's user metadata.
     */
    private final CodecDecoder decoder;
    private final KeyProviderManager keyProviderManager;
    /**
     * Only skip reads this, so it affects encoding alone; the decode methods act whenever
     * transform-mode metadata is present.
     */
    private final CodecMode mode;
    /**
     * Kept so getEncoder can tell whether a chain named in metadata differs from the default one.
     */
    private final String[] encodeSpecs;
    /**
     * In bytes; only content strictly longer than this goes to a temp file, so a length equal to
     * it stays in memory.
     */
    private long diskCacheSizeThreshold = DEFAULT_DISK_CACHE_SIZE_THRESHOLD;
    /**
     * Stays null until addDecodingExsMetadataConfigurer or the setter fills it; while null,
     * decoding runs no configurers.
     */
    private ExsMetadataConfigurerProvider decodingExsMetadataConfigurerProvider;

    /**
     * 使用 {@link CodecMode#ALL} 处理模式，encodeSpecs 指定了编码加密规则
     *
     * @see CodecMode#ALL
     */
    public ExsCodecImpl(KeyProviderManager keyProviderManager, String... encodeSpecs) {
        this(keyProviderManager, CodecMode.ALL, encodeSpecs);
    }

    /**
     * 使用 {@link CodecMode#ALL} 处理模式，encodeSpecs 为默认组合
     *
     * @see CodecMode#ALL
     */
    public ExsCodecImpl(KeyProviderManager keyProviderManager) {
        this(keyProviderManager, CodecMode.ALL, DEFAULT_ENCODE_SPECS);
    }

    /**
     * @param keyProviderManager 对象 key 管理器
     * @param mode               处理模式
     * @param encodeSpecs        编码加密规则
     * @see org.teltatec.ootp.codec.CodecEncoder
     */
    public ExsCodecImpl(KeyProviderManager keyProviderManager, CodecMode mode, String... encodeSpecs) {
        this.keyProviderManager = keyProviderManager;
        this.encoder = new CodecEncoder(encodeSpecs);
        // The SM2 private key provider is bound here, once, so buildDecodeContext only has to add
        // SM4 and RSA providers per sender.
        this.decoder = new CodecDecoder()
                .withProperty(SMXEncryptionCodec.PROP_PRIVATE_KEY_PROVIDER, keyProviderManager.getSM2PrivateKeyProvider());
        this.mode = mode;
        this.encodeSpecs = encodeSpecs;
    }

    /**
     * Creates a BasicExsMetadataConfigurerProvider on first use and registers the consumer for the
     * given sender; returns this for chaining.
     */
    public ExsCodecImpl addDecodingExsMetadataConfigurer(String from, Consumer<ExsMetadata> decodingMetadataConfigurer) {
        if (decodingExsMetadataConfigurerProvider == null) {
            decodingExsMetadataConfigurerProvider = new BasicExsMetadataConfigurerProvider();
        }
        // Only the basic provider can take new configurers, so a different provider set through
        // the setter makes this method throw.
        if (decodingExsMetadataConfigurerProvider instanceof BasicExsMetadataConfigurerProvider) {
            ((BasicExsMetadataConfigurerProvider) decodingExsMetadataConfigurerProvider)
                    .addConfigurer(from, decodingMetadataConfigurer);
        } else {
            throw new UnsupportedOperationException("addDecodingExsMetadataConfigurer()");
        }
        return this;
    }

    ///////////////////////////////// 加密编码 ////////////////////////////////////

    protected Map<String, Object> buildEncodeContext(ExsMetadata metadata) {
        String to = metadata.getTo();

        // Only a SingleKeyProviderManager may receive a null recipient; any other manager fails
        // with NullPointerException before any key lookup.
        if (!(keyProviderManager instanceof SingleKeyProviderManager)) {
            //这里对非单 to 的，要求必须得有 to
            Objects.requireNonNull(to, "加密发送消息或上传文件时，接收方的ID不能为空，可以通过设置 ExsMetadata 中的 to 属性来指定接收方的 ID");
        }

        // Each key source is added only when the manager returns non-null, so a missing key leaves
        // its entry absent rather than mapped to null.
        Map<String, Object> context = new HashMap<>();

        //国密加密上下文
        Optional.ofNullable(keyProviderManager.getSM4KeyProvider(to))
                .ifPresent(o -> context.put(SM4EncryptionCodec.PROP_KEY_PROVIDER, o));

        Optional.ofNullable(keyProviderManager.getSM2PublicKey(to))
                .ifPresent(o -> context.put(SMXEncryptionCodec.PROP_PUBLIC_KEY, o));

        //EMC密钥
        Optional.ofNullable(keyProviderManager.getRSAKeyProvider(to))
                .ifPresent(o -> context.put(EncryptionCodec.PROP_KEY_PROVIDER, o));
        return context;
    }

    /**
     * Returns a new digest on each call because MessageDigest keeps state; a missing SM3 algorithm
     * becomes an unchecked EncryptionException.
     */
    protected MessageDigest getSM3Digest() {
        try {
            return MessageDigest.getInstance("SM3", EncryptionUtils.SECURITY_PROVIDER);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException("获取哈希算法失败", e);
        }
    }

    /**
     * Returns null, meaning buffer in memory, when the length is unknown or at most the threshold;
     * otherwise creates an empty temp file whose suffix comes from the file-name metadata.
     */
    protected Path createTempFile(ExsMetadata metadata) throws IOException {
        Long contentLength = metadata.getContentLength();
        if (contentLength != null && contentLength > diskCacheSizeThreshold) {
            String fileName = Optional.ofNullable(metadata.getDecodedUserMetadata(ExsMetadata.META_FILE_NAME))
                    .map(fn -> {
                        int lastDot = fn.lastIndexOf('.');
                        int length = fn.length();
                        //文件名过长时截短作为临时文件后缀
                        if (length > 15) {
                            if (lastDot > 2) {
                                return fn.substring(lastDot - 3);
                            } else {
                                return fn.substring(length - 10);
                            }
                        }
                        return fn;
                    })
                    .orElse("entity.bin");

            Path tempFile = Files.createTempFile("ootp", fileName);
            log.debug("Codec 内容较大：{}, 创建文件缓存：{}", contentLength, tempFile);
            return tempFile;
        }

        return null;
    }

    /**
     * Accepts null so callers can pass createTempFile's result as is.
     */
    private void deleteTempFile(Path tempFile) throws IOException {
        if (tempFile != null) {
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Returns true when encoding should be skipped: NONE mode, or REQUIRED set to "false" in any
     * case. BY_REQUIRED encodes only on "true", ALL encodes anything not refused, and every other
     * combination skips.
     */
    private boolean skip(ExsMetadata metadata) {
        //NONE 模式下无需加解密
        if (CodecMode.NONE == mode) {
            log.debug("处理模式为 NONE，不必进行 Codec 处理");
            return true;
        }

        String required = metadata.getUserMetadata(META_CODEC_REQUIRED);

        //指定了无需处理
        if (Boolean.FALSE.toString().equalsIgnoreCase(required)) {
            log.debug("当前消息元数据明确指出不必处理，不必进行 Codec 处理");
            return true;
        }

        // BY_REQUIRED with the flag absent or set to any other value falls through to the final
        // true and is skipped.
        if (CodecMode.BY_REQUIRED == mode && Boolean.TRUE.toString().equalsIgnoreCase(required)) {
            log.debug("处理模式为 BY_REQUIRED，并且 meta 数据 REQUIRED 为 true，需要进行 Codec 处理");
            return false;
        }

        if (CodecMode.ALL == mode) {
            log.debug("处理模式为 ALL，除了明确不处理的消息外，都要进行 Codec 处理");
            return false;
        }

        return true;
    }

    /**
     * Returns the entity unchanged when skipped; otherwise it fully encodes the content before
     * returning, so content hash and length are set on the metadata by the time the caller gets
     * the new entity.
     */
    @Override
    public HttpEntity encode(HttpEntity entity, ExsMetadata metadata) throws IOException {
        if (skip(metadata)) {
            return entity;
        }

        MessageDigest sm3 = getSM3Digest();

        Map<String, Object> context = buildEncodeContext(metadata);

        //内容较大时缓存到磁盘
        Path tempFile = createTempFile(metadata);

        // Stays null on the temp-file path; only the in-memory path fills it.
        byte[] bytes = null;
        //使用元数据中指定的加密方式
        CodecEncoder encoderToUse = getEncoder(metadata);

        //编码为 InputStream
        try (final InputStream encodeStream = encoderToUse.getEncodeStream(entity.getContent(), metadata.getUserMetadata(), context);
             final InputStream digester = new DigestInputStream(encodeStream, sm3)) {

            if (tempFile != null) {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // file, and Files.copy would otherwise throw FileAlreadyExistsException.
                Files.copy(digester, tempFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                bytes = IoUtil.readBytes(digester, false);
            }
        } catch (EncryptionException | com.emc.codec.encryption.EncryptionException e) {
            log.error("编码/加密出错，目标接入方：{}，原因：{}", metadata.getTo(), e.getMessage(), e);
            deleteTempFile(tempFile);
            throw e;
        } catch (UnsupportedOperationException ex) {
            //对于 ExsBody 不支持 InputStream 的，这里改为 OutputStream 形式
            log.debug("ExsBody 不支持 InputStream 模式，转为 OutputStream 模式：{}", metadata);
            final OutputStream outputStream = (tempFile != null ? Files.newOutputStream(tempFile) : new ByteArrayOutputStream());
            // Data flows entity → encodeStream → digester → outputStream; resources close in
            // reverse order, so the encoder's final block passes through the digest before the
            // file or buffer is closed.
            try (outputStream;
                 final OutputStream digester = new DigestOutputStream(outputStream, sm3);
                 final OutputStream encodeStream = encoderToUse.getEncodeStream(digester, metadata.getUserMetadata(), context)) {
                entity.writeTo(encodeStream);
            } catch (EncryptionException | com.emc.codec.encryption.EncryptionException e) {
                log.error("编码/加密出错，目标接入方：{}，原因：{}", metadata.getTo(), e.getMessage(), e);
                deleteTempFile(tempFile);
                throw e;
            }
            //编码流关闭后才写完最后的数据
            if (outputStream instanceof ByteArrayOutputStream) {
                bytes = ((ByteArrayOutputStream) outputStream).toByteArray();
            }
        }

        //加密后的摘要
        metadata.setContentHash(EncryptionUtil.toHexPadded(sm3.digest()));

        if (tempFile != null) {
            // The size is read back from the file because encoding changes the length; the
            // metadata length is overwritten with the encoded size.
            long size = Files.size(tempFile);
            log.debug("编码/加密后使用文件表示：{} - {}", tempFile, size);
            metadata.setContentLength(size); //更新实际大小
            FileCachedInputStream inputStream = new FileCachedInputStream(tempFile);
            // ContentType.get keeps the original entity's content type on the encoded entity.
            return new InputStreamEntity(inputStream, size, ContentType.get(entity));
        } else {
            log.debug("编码/加密后使用 byte[] 表示：{}", bytes.length);
            metadata.setContentLength((long) bytes.length);//更新实际大小
            return new ByteArrayEntity(bytes, ContentType.get(entity));
        }
    }

    /**
     * Same flow as the entity variant but with no OutputStream fallback; the whole input is read
     * and encoded before returning, so hash and length are known before the caller reads.
     */
    @Override
    public InputStream encode(InputStream inputStream, ExsMetadata metadata) throws IOException {
        if (skip(metadata)) {
            return inputStream;
        }

        MessageDigest sm3 = getSM3Digest();

        Map<String, Object> context = buildEncodeContext(metadata);

        //数据是否缓存到磁盘
        Path tempFile = createTempFile(metadata);

        byte[] bytes = null;
        //使用元数据中指定的加密方式
        CodecEncoder encoderToUse = getEncoder(metadata);
        //编码为 InputStream
        try (final InputStream encodeStream = encoderToUse.getEncodeStream(inputStream, metadata.getUserMetadata(), context);
             final InputStream digester = new DigestInputStream(encodeStream, sm3)) {

            if (tempFile != null) {
                Files.copy(digester, tempFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                bytes = IoUtil.readBytes(digester, false);
            }
        } catch (EncryptionException | com.emc.codec.encryption.EncryptionException e) {
            log.error("编码/加密出错，目标接入方：{}，原因：{}", metadata.getTo(), e.getMessage(), e);
            deleteTempFile(tempFile);
            throw e;
        }

        //加密后的摘要
        metadata.setContentHash(EncryptionUtil.toHexPadded(sm3.digest()));

        if (tempFile != null) {
            long size = Files.size(tempFile);
            log.debug("编码/加密后使用文件表示：{} - {}", tempFile, size);
            metadata.setContentLength(size);
            return new FileCachedInputStream(tempFile);
        } else {
            log.debug("编码/加密后使用 byte[] 表示：{}", bytes.length);
            metadata.setContentLength((long) bytes.length);
            return new ByteArrayInputStream(bytes);
        }
    }

    /**
     * Reads the spec chain named in user metadata, then always removes the transform-mode key so
     * the encoder writes it afresh. It must run before getEncodeStream because it changes that
     * metadata.
     */
    protected CodecEncoder getEncoder(ExsMetadata metadata) {
        String[] encodeSpecsToUse = CodecDecoder.getEncodeSpecs(metadata.getUserMetadata());
        //指定的编码链在编码时重新写入，避免重复
        metadata.getUserMetadata().remove(Codec.META_TRANSFORM_MODE);
        // Arrays.deepEquals compares element by element, so metadata naming the same two specs as
        // the defaults reuses the shared encoder instead of building a new one.
        if (encodeSpecsToUse != null && !Arrays.deepEquals(encodeSpecsToUse, encodeSpecs)) {
            log.info("使用 Metadata 中指定的编码模式：{}", Arrays.toString(encodeSpecsToUse));
            return new CodecEncoder(encodeSpecsToUse);
        }
        log.debug("使用默认的 encoder");
        return this.encoder;
    }
    ///////////////////////////////// 解码 ////////////////////////////////////

    protected Map<String, Object> buildDecodeContext(ExsMetadata metadata) {
        // A null sender yields an empty context; no SM2 entry is added because the decoder already
        // holds the private key provider.
        String from = metadata.getFrom();
        Map<String, Object> context = new HashMap<>();
        if (from != null) {
            Optional.ofNullable(keyProviderManager.getSM4KeyProvider(from))
                    .ifPresent(o -> context.put(SM4EncryptionCodec.PROP_KEY_PROVIDER, o));

            //EMC密钥
            Optional.ofNullable(keyProviderManager.getRSAKeyProvider(from))
                    .ifPresent(o -> context.put(EncryptionCodec.PROP_KEY_PROVIDER, o));
        }

        return context;
    }

    /**
     * Runs before any transform-mode check, so whatever a configurer changes in the metadata is
     * seen by the rest of decoding.
     */
    protected void configureDecodingExsMetadata(ExsMetadata metadata) {
        String from = metadata.getFrom();
        Optional.ofNullable(decodingExsMetadataConfigurerProvider).ifPresent(p ->
                p.configure(from, metadata));
    }

    /**
     * Looks at the type of the first codec in the chain, because each codec type stores the
     * original size under its own metadata key; unknown types give null and leave the length
     * untouched.
     */
    protected String getUnencodeSize(String transformMode, ExsMetadata metadata) {
        String encodeType = CodecUtil.getEncodeType(transformMode);
        log.debug("第一个 Codec 的类型：{}", encodeType);
        switch (encodeType) {
            case SMXEncryptionConstants.ENCODE_TYPE:
                return metadata.getUserMetadata(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SIZE);
            case SM4EncryptionConstants.ENCODE_TYPE:
                return metadata.getUserMetadata(SM4EncryptionConstants.META_ENCRYPTION_UNENC_SIZE);
            case BinaryEncodeConstants.ENCODE_TYPE:
                return metadata.getUserMetadata(BinaryEncodeConstants.META_BIN_UNENCODED_SIZE);
            case EncryptionConstants.ENCRYPTION_TYPE:
                return metadata.getUserMetadata(EncryptionConstants.META_ENCRYPTION_UNENC_SIZE);
            case CompressionConstants.COMPRESSION_TYPE:
                return metadata.getUserMetadata(CompressionConstants.META_COMPRESSION_UNCOMP_SIZE);
            default:
                return null;
        }
    }

    /**
     * Returns the entity unchanged when transform-mode metadata is blank; otherwise it wraps the
     * content in a decoding stream that is read lazily by the caller.
     */
    @Override
    public HttpEntity decode(HttpEntity entity, ExsMetadata metadata) throws IOException {
        this.configureDecodingExsMetadata(metadata);

        String transformMode = metadata.getUserMetadata(Codec.META_TRANSFORM_MODE);
        if (transformMode == null || transformMode.trim().isEmpty()) {
            log.debug("{} 为空，不必解密或者解码", Codec.META_TRANSFORM_MODE);
            return entity;
        }

        Map<String, Object> context = buildDecodeContext(metadata);

        try {
            //读取原始尺寸
            Optional.ofNullable(getUnencodeSize(transformMode, metadata))
                    .ifPresent(size -> {
                        // A size value that is not a number makes Long.parseLong throw
                        // NumberFormatException before any decoding starts.
                        metadata.setContentLength(Long.parseLong(size));
                    });

            //解码为 InputStream
            InputStream decodeStream = decoder.getDecodeStream(entity.getContent(), metadata.getUserMetadata(), context);

            // This InputStreamEntity constructor leaves the length unknown (-1); the restored size
            // is carried only in the metadata.
            return new InputStreamEntity(decodeStream, ContentType.get(entity));
        } catch (EncryptionException | com.emc.codec.encryption.EncryptionException e) {
            log.error("解码/解密出错，目标接入方：{}，原因：{}", metadata.getFrom(), e.getMessage(), e);
            throw e;
        } catch (UnsupportedOperationException ex) {
            //对于 ExsBody 不支持 InputStream 的，这里改为 OutputStream 形式
            log.debug("ExsBody 不支持 InputStream 模式，转为 OutputStream 模式：{}", metadata);
            Path tempFile = createTempFile(metadata);
            byte[] bytes = null;
            //解码为 OutputStream
            final OutputStream outputStream = (tempFile != null ? Files.newOutputStream(tempFile) : new ByteArrayOutputStream());
            try (outputStream;
                 final OutputStream decodeStream = decoder.getDecodeStream(outputStream, metadata.getUserMetadata(), context)) {
                entity.writeTo(decodeStream);
            } catch (EncryptionException | com.emc.codec.encryption.EncryptionException e) {
                log.error("解码/解密出错，目标接入方：{}，原因：{}", metadata.getFrom(), e.getMessage(), e);
                deleteTempFile(tempFile);
                throw e;
            }
            //解码流关闭后才写完最后的数据
            if (outputStream instanceof ByteArrayOutputStream) {
                bytes = ((ByteArrayOutputStream) outputStream).toByteArray();
            }
            //将解码后的数据重新封装
            if (tempFile != null) {
                FileCachedInputStream inputStream = new FileCachedInputStream(tempFile);
                // The length is reset to the measured decoded size, overriding the value restored
                // from metadata.
                metadata.setContentLength(Files.size(tempFile));
                return new InputStreamEntity(inputStream, Files.size(tempFile), ContentType.get(entity));
            } else {
                metadata.setContentLength((long) bytes.length);
                return new ByteArrayEntity(bytes, ContentType.get(entity));
            }
        }
    }

    /**
     * Decoding is lazy: the returned stream decodes as the caller reads, and the content length
     * comes only from metadata, not from a measurement.
     */
    @Override
    public InputStream decode(InputStream inputStream, ExsMetadata metadata) throws IOException {
        this.configureDecodingExsMetadata(metadata);

        String transformMode = metadata.getUserMetadata(Codec.META_TRANSFORM_MODE);
        if (transformMode == null || transformMode.trim().isEmpty()) {
            log.debug("{} 为空，不必解密或者解码", Codec.META_TRANSFORM_MODE);
            return inputStream;
        }

        //读取原始尺寸
        Optional.ofNullable(getUnencodeSize(transformMode, metadata))
                .ifPresent(size -> {
                    metadata.setContentLength(Long.parseLong(size));
                });

        Map<String, Object> context = buildDecodeContext(metadata);

        //解码为 InputStream
        return decoder.getDecodeStream(inputStream, metadata.getUserMetadata(), context);
    }

    /**
     * The returned stream decodes what the caller writes and passes it on to outputStream; the
     * caller must close it for the final decoded data to be written.
     */
    @Override
    public OutputStream decode(OutputStream outputStream, ExsMetadata metadata) throws IOException {
        this.configureDecodingExsMetadata(metadata);

        String transformMode = metadata.getUserMetadata(Codec.META_TRANSFORM_MODE);
        if (transformMode == null || transformMode.trim().isEmpty()) {
            log.debug("{} 为空，不必解密或者解码", Codec.META_TRANSFORM_MODE);
            return outputStream;
        }

        //读取原始尺寸
        Optional.ofNullable(getUnencodeSize(transformMode, metadata))
                .ifPresent(size -> {
                    metadata.setContentLength(Long.parseLong(size));
                });

        Map<String, Object> context = buildDecodeContext(metadata);

        //解码为 OutputStream
        return decoder.getDecodeStream(outputStream, metadata.getUserMetadata(), context);
    }

    public CodecEncoder getEncoder() {
        return encoder;
    }

    public CodecDecoder getDecoder() {
        return decoder;
    }

    public KeyProviderManager getKeyProviderManager() {
        return keyProviderManager;
    }

    public CodecMode getMode() {
        return mode;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getEncodeSpecs() {
        return encodeSpecs;
    }

    public long getDiskCacheSizeThreshold() {
        return diskCacheSizeThreshold;
    }

    public ExsMetadataConfigurerProvider getDecodingExsMetadataConfigurerProvider() {
        return decodingExsMetadataConfigurerProvider;
    }

    /**
     * createTempFile reads this on every call, so a new value applies to later encode and decode
     * calls.
     */
    public void setDiskCacheSizeThreshold(long diskCacheSizeThreshold) {
        this.diskCacheSizeThreshold = diskCacheSizeThreshold;
    }

    /**
     * Setting a provider that is not the basic one makes later addDecodingExsMetadataConfigurer
     * calls throw UnsupportedOperationException.
     */
    public void setDecodingExsMetadataConfigurerProvider(ExsMetadataConfigurerProvider decodingExsMetadataConfigurerProvider) {
        this.decodingExsMetadataConfigurerProvider = decodingExsMetadataConfigurerProvider;
    }
}

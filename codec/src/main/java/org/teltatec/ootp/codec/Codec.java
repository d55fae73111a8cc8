package org.teltatec.ootp.codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.teltatec.ootp.codec.encryption.EncryptionException;

/**
 * Base class for codec encoders and decoders, holding the custom codec properties.
 *
 * @param <T> the concrete codec type
 */
public abstract class Codec<T extends Codec> {
	/**
	 * The name of the codec context attribute.
	 */
	public final static String ATTR_CONTEXT = "org.teltatec.ootp.codec.Codec.context";

	/**
	 * The base ID used to build the metadata name prefix.
	 */
	private final static String BASE_ID = new String(new byte[] { 0x43, 0x4D, 0x42 });

	/**
	 * The extended metadata prefix.
	 */
	public final static String META_NAME_PREFIX = "x-" + BASE_ID.toLowerCase() + "-";

	/**
	 * Meta name: specifies the encodings applied to the content. This value is a comma-delimited, ordered encoding chain
	 * specifying the order the Codecs were applied to the content. The separator is used between each chain link.
	 */
	public final static String META_TRANSFORM_MODE = META_NAME_PREFIX + "transform-mode";

	/**
	 * Meta name: whether every encoder in the chain reported its encode metadata as complete. It is set to true or
	 * false.
	 */
	public final static String META_TRANSFORM_COMPLETE = META_NAME_PREFIX + "transform-complete";

	/**
	 * 从配置或者过程参数中得到指定名称的属性。如果该属性不存在，抛出异常 EncryptionException
	 *
	 * @param codecProperties 配置或者过程参数
	 * @param key 属性名
	 * @param <T> 属性值类型
	 * @return 属性值
	 */
    @SuppressWarnings("unchecked")
    public static <T> T getContextProperty(Map<String, Object> codecProperties, String key) {
		// A missing key, a key mapped to null and a null map all raise the same
		// EncryptionException naming the key.
		return getContextProperty(codecProperties, key, () -> new EncryptionException("在配置或者过程参数中找不到对应的属性：" + key));
    }

	/**
	 * 从配置或者过程参数中得到指定名称的属性。如果该属性不存在，抛出异常 notFoundException
	 *
	 * @param codecProperties 配置或者过程参数
	 * @param key 属性名
	 * @param notFoundException 指定的异常
	 * @param <T> 属性值类型
	 * @return 属性值
	 */
    @SuppressWarnings("unchecked")
    public static <T> T getContextProperty(Map<String, Object> codecProperties,
                                           String key,
                                           Supplier<? extends EncryptionException> notFoundException) {
        // Optional.map yields empty when get returns null, so a stored null counts as absent. The
        // cast is unchecked, so a value of the wrong type only fails with ClassCastException where
        // the caller uses the result.
        return Optional.ofNullable(codecProperties)
                .map(c -> (T) c.get(key))
                .orElseThrow(notFoundException);
    }

	/**
	 * Builds and returns a map of codec properties that is comprised of the codec properties in the specified
	 * {@code context} overlayed upon codec properties assigned to this instance.
	 *
	 * @param context specified context, may be {@code null}
	 * @return a map of codec properties
	 */
	protected Map<String, Object> buildCodecProperties(final Map<String, Object> context) {
		final Map<String, Object> map = new HashMap<>();
		// Instance properties go in first so that context entries with the same key override them.
		// The fresh map leaves both sources unmodified, and either source may be null.
		Optional.ofNullable(this.properties).ifPresent(map::putAll);
		Optional.ofNullable(context).ifPresent(map::putAll);
		return map;
	}

	/**
	 * Custom codec properties that are used internally to influence the way encoding and decoding tasks are
	 * performed.
	 */
	private Map<String, Object> properties;

	{
		// Set here so addProperty works before any call to setProperties.
		properties = new HashMap<>();
	}

	/**
	 * Sets the codec properties of this instance to the specified {@code properties} and returns this instance.
	 *
	 * @param properties a map of codec properties
	 * @return this instance with the specified codec properties
	 */
	@SuppressWarnings("unchecked")
	public T withProperties(final Map<String, Object> properties) {
		this.setProperties(properties);
		// The unchecked cast relies on each subclass naming itself as T, as CodecEncoder extends
		// Codec<CodecEncoder> does.
		return (T) this;
	}

	/**
	 * Adds the specified name/value to the codec properties of this instance and returns this instance
	 *
	 * @param name name of the codec property
	 * @param value value of the codec property
	 * @return this instance
	 */
	@SuppressWarnings("unchecked")
	public T withProperty(final String name, final Object value) {
		this.addProperty(name, value);
		return (T) this;
	}

	/**
	 * Gets the map of custom codec properties that are used internally to influence the behavior of encoding and
	 * decoding tasks performed by this instance.
	 *
	 * @return a map of codec properties
	 */
	public Map<String, Object> getProperties() {
		return this.properties;
	}

	/**
	 * Sets the map of custom codec properties that are used internally to influence the behavior of encoding and
	 * decoding tasks performed by this instance.
	 *
	 * @param properties custom codec properties
	 */
	public void setProperties(final Map<String, Object> properties) {
		// Stores the given map itself, so later changes by the caller are seen by this codec, and
		// addProperty writes into the caller's map.
		this.properties = properties;
	}

	/**
	 * Adds a custom codec property to those that are used internally to influence the behavior of encoding and
	 * decoding tasks performed by this instance.
	 *
	 * @param name name of the property
	 * @param value value of the property
	 */
	public void addProperty(final String name, final Object value) {
		this.properties.put(name, value);
	}
}

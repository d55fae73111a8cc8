/*
 * Reverses a chain of encodings recorded in object metadata. getDecoders reads the comma-separated
 * spec list under META_TRANSFORM_MODE, matches each spec to the first loaded AbstractCodec that
 * accepts it, and builds that codec's EncodeMetadata from the same map. Each getDecodeStream then
 * wraps the given stream with each codec's decoding stream, ordered so the last-applied encoding
 * is undone first, and passes properties merged from the instance and the call context. Right
 * after wrapping, removeEncodeMetadata strips the spec list, each codec's metadata keys and the
 * complete flag from the caller's map, so the map changes when the stream is built, not when it is
 * read.
 */
package org.teltatec.ootp.codec;

import com.emc.codec.AbstractCodec;
import com.emc.codec.EncodeMetadata;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Codec for decoding. The decoders are looked up via {@link ServiceLoader} by the encode specs listed in the
 * META_TRANSFORM_MODE meta/tag, a comma-delimited, ordered list of the encode specs applied. The content stream is
 * wrapped with the matching decoding streams. Afterwards the META_TRANSFORM_MODE entries, the meta/tags of each
 * decoder and META_TRANSFORM_COMPLETE are removed from the metadata.
 */
public class CodecDecoder extends Codec<CodecDecoder> {
	private static final Logger log = LoggerFactory.getLogger(CodecDecoder.class);
    private final List<AbstractCodec> allDecoders;

    /**
     * Loads every AbstractCodec service on the classpath once and sorts them by natural ordering;
     * when several codecs accept a spec, getDecoders takes the first in this order.
     */
    public CodecDecoder() {
		ServiceLoader<AbstractCodec> load = ServiceLoader.load(AbstractCodec.class);
		allDecoders = StreamSupport.stream(load.spliterator(), false).sorted().collect(Collectors.toList());
	}

    public InputStream getDecodeStream(InputStream sourceStream, Map<String, String> completeMetaMap) {
        return getDecodeStream(sourceStream, completeMetaMap, null);
    }

    /**
     * 获取解码流。
     *
     * 根据 completeMetaMap 中的 META_TRANSFORM_MODE，以及 metadata 值，确定需要使用哪些解码器解码。
     *
     * @param sourceStream 待解码数据流
     * @param completeMetaMap 对象元数据
     * @param context 解码过程参数
     * @return 解码后的数据流
     */
    public InputStream getDecodeStream(InputStream sourceStream, Map<String, String> completeMetaMap, final Map<String, Object> context) {
        InputStream inputStream = sourceStream;
        final Map<String, Object> codecProperties = this.buildCodecProperties(context);
        // getDecoders must run before removeEncodeMetadata, because each codec's EncodeMetadata is
        // built from the very entries that the removal deletes.
        Map<AbstractCodec, EncodeMetadata> decoders = getDecoders(completeMetaMap);

        List<Map.Entry<AbstractCodec, EncodeMetadata>> list = new ArrayList<>(decoders.entrySet());
        // Walks the specs from last to first so the last-applied encoding wraps the source
        // innermost and is undone first; for specs "x,y", a reader gets y decoded, then x.
        for (int i = list.size() - 1; i >= 0; i--) {
            Map.Entry<AbstractCodec, EncodeMetadata> entry = list.get(i);

            AbstractCodec codec = entry.getKey();
            EncodeMetadata metadata = entry.getValue();

            log.debug("Codec wrap input stream：{}", codec);
            inputStream = codec.getDecodingStream(inputStream, metadata, codecProperties);
        }

        List<EncodeMetadata> metadataList = new ArrayList<>(decoders.values());
        removeEncodeMetadata(completeMetaMap, metadataList);

        return inputStream;
    }

    public OutputStream getDecodeStream(OutputStream targetStream, Map<String, String> completeMetaMap) {
        return getDecodeStream(targetStream, completeMetaMap, null);
    }

    public OutputStream getDecodeStream(OutputStream targetStream, final Map<String, String> completeMetaMap, final Map<String, Object> context) {
		OutputStream outputStream = targetStream;
		final Map<String, Object> codecProperties = this.buildCodecProperties(context);
		Map<AbstractCodec, EncodeMetadata> decoders = getDecoders(completeMetaMap);

		// Wraps in spec order, so the last spec's decoder ends up outermost and sees written bytes
		// first; for "x,y", data passes the y decoder, then the x decoder, then targetStream.
		for (Map.Entry<AbstractCodec,EncodeMetadata> entry : decoders.entrySet()) {
			AbstractCodec codec = entry.getKey();
			EncodeMetadata metadata = entry.getValue();

			log.debug("Codec wrap output stream：{}", codec);
			outputStream = codec.getDecodingStream(outputStream, metadata, codecProperties);
		}

		List<EncodeMetadata> metadataList = new ArrayList<>(decoders.values());
		removeEncodeMetadata(completeMetaMap, metadataList);

		return outputStream;
    }

    public Map<AbstractCodec, EncodeMetadata> getDecoders(Map<String, String> completeMetaMap) {
        String[] encodeSpecs = getEncodeSpecs(completeMetaMap);

		Map<AbstractCodec, EncodeMetadata> decoders = new LinkedHashMap<>();
		// A null map or a missing spec list yields an empty map, so both getDecodeStream methods
		// return the stream unwrapped and the removal step does nothing.
		if (encodeSpecs == null) {
			//未经编码，无需解码
			return decoders;
		}
		for (String encodeSpec : encodeSpecs) {
            log.debug("查找 {} 对应的 Codec", encodeSpec);
			// A single spec with no matching codec aborts the whole lookup, and the message lists
			// the full spec chain.
			AbstractCodec abstractCodec = allDecoders.stream().filter(codec -> codec.canDecode(encodeSpec)).findFirst().orElseThrow(() -> new RuntimeException(
					"cannot decode the following encode list:\n" + Arrays.toString(encodeSpecs)));
			EncodeMetadata metadata = abstractCodec.createEncodeMetadata(encodeSpec, completeMetaMap);
            decoders.put(abstractCodec, metadata);
		}
		return decoders;
    }

    /**
     * Only the tail of the chain can be removed: with "x,y", removing "y" leaves "x" and then
     * removing "x" deletes the entry, but removing "x" first throws.
     */
    public static void removeEncodeSpec(Map<String, String> metaMap, String encodeSpec) {
		String specString = metaMap.get(CodecEncoder.META_TRANSFORM_MODE);
		if (specString.equals(encodeSpec)) {
			metaMap.remove(CodecEncoder.META_TRANSFORM_MODE);
		} else if (specString.endsWith("," + encodeSpec)) {
			metaMap.put(CodecEncoder.META_TRANSFORM_MODE, specString.substring(0, specString.length() - (encodeSpec.length() + 1)));
		} else {
			throw new UnsupportedOperationException("the encode chain does not include " + encodeSpec);
		}
	}

    public void removeEncodeMetadata(Map<String, String> metaMap, List<EncodeMetadata> encodeMetaList) {
		// Iterates from the end because removeEncodeSpec only strips the last spec; the list is in
		// spec order, so each removal hits the current tail of the chain.
		for (int i = encodeMetaList.size() - 1; i >= 0; i--) {
			EncodeMetadata metadata = encodeMetaList.get(i);
			removeEncodeSpec(metaMap, metadata.getEncodeSpec());

			// remove the decoder's metadata and the complete flag
			metaMap.keySet().removeAll(metadata.toMap().keySet());
			metaMap.remove(CodecEncoder.META_TRANSFORM_COMPLETE);
		}
	}

    public static String[] getEncodeSpecs(final Map<String, String> metaMap) {
		if (metaMap == null) {
			return null;
		}

		String specString = metaMap.get(CodecEncoder.META_TRANSFORM_MODE);
		if (specString == null) {
			return null;
		}
		// Splits on commas without trimming, so "x,y" becomes ["x","y"] in the order the encodings
		// were applied.
		return specString.split(",");
	}


}

/*
 * Applies a fixed chain of encodings to a stream and records them in object metadata. The
 * constructor resolves each requested spec to the first loaded AbstractCodec that can encode it,
 * keeping spec order. Each getEncodeStream wraps the stream so data passes the encoders in spec
 * order, then wraps the result in a MetaAdding stream. That stream writes each encoder's metadata,
 * the comma-separated spec list and the complete flag into the caller's map when built, and merges
 * the metadata again when closed. The spec list written here is what CodecDecoder later reads and
 * trims from the tail.
 */
package org.teltatec.ootp.codec;

import com.emc.codec.AbstractCodec;
import com.emc.codec.EncodeInputStream;
import com.emc.codec.EncodeMetadata;
import com.emc.codec.EncodeOutputStream;
import com.emc.codec.EncodeStream;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Codec for encoding.
 *
 * The codec for each encoding specification/spec is looked up via {@link ServiceLoader}, and the content stream is
 * wrapped with the encoding streams.  Each encode spec is applied like a filter chain.  In addition, the complete
 * encode metadata is applied to the metadata of the object.
 */
public class CodecEncoder extends Codec<CodecEncoder> {
	private static final Logger log = LoggerFactory.getLogger(CodecEncoder.class);
	/**
	 * Insertion-ordered, so iteration follows the order of the specs given to the constructor;
	 * both stream paths depend on this order.
	 */
	private final Map<AbstractCodec,String> encoders;

	{
		encoders = new LinkedHashMap<>();
	}

	/**
	 * The codec lookup happens once here, and an unsupported spec fails construction with
	 * IllegalArgumentException; properties added later still reach the codecs through
	 * buildCodecProperties at stream creation.
	 */
	public CodecEncoder(String... encodeSpecs) {
		ServiceLoader<AbstractCodec> load = ServiceLoader.load(AbstractCodec.class);
		List<AbstractCodec> allCodecs = StreamSupport.stream(load.spliterator(), false).sorted().collect(Collectors.toList());
		for (String encodeSpec : encodeSpecs) {
			log.debug("查找 {} 对应的 Codec", encodeSpec);
			AbstractCodec codec = allCodecs.stream()
					.filter(c -> c.canEncode(encodeSpec))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unsupported encoder: " + encodeSpec));
			encoders.put(codec, encodeSpec);
		}
	}

    public InputStream getEncodeStream(final InputStream sourceStream, final Map<String, String> completeMetaMap) {
        return getEncodeStream(sourceStream, completeMetaMap, null);
    }

    public InputStream getEncodeStream(final InputStream sourceStream, final Map<String, String> completeMetaMap, final Map<String, Object> context) {
		InputStream inputStream = sourceStream;
		final Map<String, Object> codecProperties = this.buildCodecProperties(context);
        // Wraps in spec order: the first encoder reads the source innermost and the last is
        // outermost, so for "x,y" readers get y applied to x's output.
        for (Map.Entry<AbstractCodec,String> entry : encoders.entrySet()) {
			AbstractCodec codec = entry.getKey();
			String encodeSpec = entry.getValue();

			log.debug("Codec wrap input stream：{}", codec);
			inputStream = codec.getEncodingStream(inputStream, encodeSpec, codecProperties);
        }
		// The cast relies on the outermost stream being an EncodeInputStream from a codec;
		// addEncodeMetadata walks the whole chain from its chain head.
		return new MetaAddingInputStream((EncodeInputStream) inputStream, completeMetaMap);
    }

    public OutputStream getEncodeStream(final OutputStream targetStream, final Map<String, String> completeMetaMap) {
        return getEncodeStream(targetStream, completeMetaMap, null);
    }

    public OutputStream getEncodeStream(final OutputStream targetStream, final Map<String, String> completeMetaMap, final Map<String, Object> context) {
		OutputStream outputStream = targetStream;
		final Map<String, Object> codecProperties = this.buildCodecProperties(context);
		List<Map.Entry<AbstractCodec,String>> list = new ArrayList<>(encoders.entrySet());
		// Wraps in reverse so the first spec's encoder is outermost and receives written bytes
		// first, giving the same x-then-y order as the input path.
		for (int i = list.size() - 1; i >= 0; i--) {
			Map.Entry<AbstractCodec,String> entry = list.get(i);

			AbstractCodec codec = entry.getKey();
			String encodeSpec = entry.getValue();

			log.debug("Codec wrap output stream：{}", codec);
			outputStream = codec.getEncodingStream(outputStream, encodeSpec, codecProperties);
		}
		return new MetaAddingOutputStream((EncodeOutputStream) outputStream, completeMetaMap);

    }

    /**
     *  The output stream that wraps the stream from the first encoder and adds the encode metadata/tags to the metadata
     *  of the object on creation and again on close.  The array write methods pass the data straight through.
     *  Also see MetaAddingInputStream.
     */
    public static class MetaAddingOutputStream extends FilterOutputStream {

        private final EncodeOutputStream firstOutputStream;
        private final Map<String, String> metaMap;

        public MetaAddingOutputStream(EncodeOutputStream firstOutputStream, final Map<String, String> metaMap) {
            super(firstOutputStream);
            this.firstOutputStream = firstOutputStream;
			this.metaMap = metaMap;
			// Records the metadata and appends the specs as soon as the stream exists, before any
			// byte is written.
			addEncodeMetadata(metaMap, firstOutputStream, true);
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
        }

        /**
         * Forwards whole arrays to the encoder stream; the inherited FilterOutputStream versions
         * would write one byte at a time.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closing first lets the encoders finish, so the metadata merged next reflects the
            // full content; false keeps the spec list from being appended a second time.
            super.close();
			addEncodeMetadata(metaMap, firstOutputStream, false);
        }
    }

    /**
     * The input stream that wraps the stream from the last encoder and adds the encode metadata/tags to the metadata
     * of the object on creation and again on close.
     */
    public static class MetaAddingInputStream extends FilterInputStream {
        private final EncodeInputStream lastInputStream;
        private final Map<String, String> metaMap;

        public MetaAddingInputStream(EncodeInputStream lastInputStream, Map<String, String> metaMap) {
            super(lastInputStream);
            this.lastInputStream = lastInputStream;
			this.metaMap = metaMap;
			addEncodeMetadata(metaMap, lastInputStream, true);
		}

        @Override
        public void close() throws IOException {
			super.close();
			// Runs after the chain is closed, merging the final metadata without appending the
			// specs again.
			addEncodeMetadata(metaMap, lastInputStream, false);
        }
    }

    /**
     * Starts from the chain head and follows getNext to the end, merging each encoder's metadata
     * map with later keys overwriting earlier ones; the complete flag ends as "true" only when
     * every encoder reports complete.
     */
    protected static void addEncodeMetadata(Map<String, String> metaMap, EncodeStream encodeStream, boolean addEncodeSpec) {
		boolean complete = true;
		encodeStream = encodeStream.getChainHead();
		do {
			EncodeMetadata metadata = encodeStream.getEncodeMetadata();
			if (!metadata.isComplete()) {
				complete = false;
            }

			metaMap.putAll(metadata.toMap());
			// Only the call made at stream creation appends specs; the close call repeats the
			// metadata merge, which would otherwise add the whole chain twice.
			if (addEncodeSpec) {
				addEncodeSpec(metaMap, metadata.getEncodeSpec());
            }
			encodeStream = encodeStream.getNext();
		} while (encodeStream != null);
		metaMap.put(CodecEncoder.META_TRANSFORM_COMPLETE, "" + complete);
	}

    public static void addEncodeSpec(Map<String, String> metaMap, String encodeSpec) {
		String specString = metaMap.get(CodecEncoder.META_TRANSFORM_MODE);
		// Appends to an existing non-empty chain, so "x" plus "y" gives "x,y"; a null or empty
		// entry is replaced by the spec alone.
		if (specString != null && specString.length() > 0) {
			encodeSpec = specString + "," + encodeSpec;
		}
		metaMap.put(CodecEncoder.META_TRANSFORM_MODE, encodeSpec);
	}

}

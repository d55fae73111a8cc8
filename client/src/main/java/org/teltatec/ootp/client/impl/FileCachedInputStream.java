/*
 * Input stream over a temporary file that deletes the file when closed. create copies a source
 * stream into a new temp file and opens that file for reading, and it removes the file again if
 * the copy fails. The caller owns the result and must close it to free the file. The source stream
 * is read to its end but is not closed here.
 */
package org.teltatec.ootp.client.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装访问返回的流。
 */
public class FileCachedInputStream extends FilterInputStream {

    private static final Logger log = LoggerFactory.getLogger(FileCachedInputStream.class);

    private final Path file;

    /**
     * Protected, so code outside subclasses goes through the public constructor or create, which
     * open the file themselves.
     */
    protected FileCachedInputStream(InputStream in, Path file) {
        super(in);
        this.file = file;
    }

    /**
     * 读取临时文件，关闭时删除它。
     *
     * @param file 临时文件
     */
    public FileCachedInputStream(Path file) throws IOException {
        this(Files.newInputStream(file), file);
    }

    public Path getFile() {
        return file;
    }

    /**
     * 关闭时，删除下载的临时文件。
     */
    @Override
    public void close() throws IOException {
        // The stream is closed before the delete because some platforms refuse to delete a file
        // that is still open.
        super.close();
        // deleteIfExists returns false instead of throwing when the file is already gone, e.g. on
        // a second close.
        boolean result = Files.deleteIfExists(this.file);
        log.debug("关闭时删除临时文件：{} - {}", this.file, result);
    }


    public static FileCachedInputStream create(final InputStream originalInputStream,
                                               final String suffix) throws IOException {
        // Created in the default temp directory with the prefix ootp, a generated middle part and
        // the given suffix.
        Path path = Files.createTempFile("ootp", suffix);
        log.debug("复制到临时文件：{}", path);
        try {
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file.
            Files.copy(originalInputStream, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy removes the partial file before rethrowing.
            Files.deleteIfExists(path);
            throw e;
        }
        return new FileCachedInputStream(Files.newInputStream(path), path);
    }

    /**
     * Uses .bin as the temp file suffix.
     */
    public static FileCachedInputStream create(final InputStream originalInputStream) throws IOException {
        return create(originalInputStream, ".bin");
    }
}

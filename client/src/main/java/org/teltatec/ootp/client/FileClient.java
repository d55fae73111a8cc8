/*
 * Client contract for storing and fetching files, where put is the only abstract upload and
 * getFile/getUri the abstract downloads. Each upload overload builds an ExsMessage, wrapping a
 * File in a FileEntity or an InputStream in an InputStreamEntity. It fills metadata with content
 * type, length, file name and, when positive, the last-modified time, then funnels into
 * upload(ExsMessage, storage, pathInfo), which returns the file id from put. The fs-storage
 * variants set a repo, while the others set a receiver, which is null for custom storage.
 * Downloads fetch the message and pass its body stream to the static copy helper or to Files.copy.
 */
package org.teltatec.ootp.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Objects;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;

public interface FileClient {
    /**
     * Buffer size in bytes for the static copy helper.
     */
    int DEFAULT_BUFFER_SIZE = 4096;
    /**
     * Storage names handed to put: the default storage, and the file-system storage used by the
     * uploadToFsStorage overloads.
     */
    String STORAGE_DEFAULT = "default";
    String STORAGE_FS = "fs";

    /**
     * The single abstract upload that every upload and uploadTo overload ends in; pathInfo is null
     * unless the caller passes one.
     */
    FileInfo put(ExsMessage message, String storage, String pathInfo) throws IOException, OotpException;

    default String upload(ExsMessage message, String storage, String pathInfo) throws IOException, OotpException {
        return put(message, storage, pathInfo).getFileId();
    }

    default String upload(ExsMessage message, String storage) throws IOException, OotpException {
        return upload(message, storage, null);
    }

    default String upload(ExsMessage message) throws IOException, OotpException {
        return upload(message, STORAGE_DEFAULT, null);
    }

    /**
     * Wraps a raw stream in an entity without reading it. Metadata and its content type must be
     * non-null, else NullPointerException, and ContentType.parse must accept the type.
     */
    default String upload(InputStream stream, ExsMetadata metadata, String storage, String pathInfo) throws IOException, OotpException {
        Objects.requireNonNull(metadata, "metadata is required.");
        Objects.requireNonNull(metadata.getContentType(), "contentType is required.");

        String contentType = metadata.getContentType();
        Long contentLength = metadata.getContentLength();

        InputStreamEntity entity;
        // A positive length gives a sized entity, while null, 0 or a negative value leave the
        // length unknown (-1). For example, contentLength 1024 yields an entity of length 1024,
        // and contentLength 0 yields an unknown-length one.
        if (contentLength != null && contentLength > 0) {
            entity = new InputStreamEntity(stream, contentLength, ContentType.parse(contentType));
        } else {
            entity = new InputStreamEntity(stream, ContentType.parse(contentType));
        }

        return upload(new ExsMessage(new EntityBody(entity), metadata), storage, pathInfo);
    }

    default String upload(InputStream stream, ExsMetadata metadata, String storage) throws IOException, OotpException {
        return upload(stream, metadata, storage, null);
    }

    default String upload(InputStream stream, ExsMetadata metadata) throws IOException, OotpException {
        return upload(stream, metadata, STORAGE_DEFAULT, null);
    }

    default String uploadToFsStorage(String repo, String contentType, File file) throws IOException, OotpException {
        return uploadToFsStorage(repo, contentType, file, null);
    }

    /**
     * File-system variant: the file's name, length and modification time are read from disk, and a
     * repo is set in metadata instead of a receiver.
     */
    default String uploadToFsStorage(String repo, String contentType, File file, String pathInfo) throws IOException, OotpException {
        Objects.requireNonNull(file, "file is required.");
        ExsMetadata exsMetadata = new ExsMetadata()
                       .withRepo(repo)
                       .withContentType(contentType)
                       .withContentLength(file.length())
                       .addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, file.getName());
        // File.lastModified returns 0 when the time is unavailable, for example for a missing
        // file, so only a positive time is recorded.
        long lastModified = file.lastModified();
        if (lastModified > 0L) {
            exsMetadata.setLastModified(new Date(lastModified));
        }
        // FileEntity opens the file only when its content is read or written, so the file must
        // still exist at that point.
        FileEntity fileEntity = new FileEntity(file, ContentType.parse(contentType));
        ExsMessage exsMessage = new ExsMessage(new EntityBody(fileEntity), exsMetadata);
        return upload(exsMessage, STORAGE_FS, pathInfo);
    }

    default String uploadToFsStorage(String repo, String contentType, InputStream file, String fileName, long fileSize, long lastModified) throws IOException, OotpException {
        return uploadToFsStorage(repo, contentType, file, fileName, fileSize, lastModified, null);
    }

    /**
     * Stream variant: size and time come from the caller rather than a file. fileSize reaches the
     * sized/unknown choice in upload(InputStream, ...), so a fileSize of 0 sends an unknown
     * length.
     */
    default String uploadToFsStorage(String repo, String contentType, InputStream file, String fileName, long fileSize, long lastModified, String pathInfo) throws IOException, OotpException {
        Objects.requireNonNull(file, "file is required.");
        ExsMetadata exsMetadata = (new ExsMetadata())
                       .withRepo(repo)
                       .withContentType(contentType)
                       .withContentLength(fileSize)
                       .addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, fileName);
        if (lastModified > 0L) {
            exsMetadata.setLastModified(new Date(lastModified));
        }

        return upload(file, exsMetadata, STORAGE_FS, pathInfo);
    }

    /**
     * Default-storage shortcuts only fix the storage name; to is the receiver.
     */
    default String uploadToDefaultStorage(String to, String contentType, File file) throws IOException, OotpException {
        return upload(STORAGE_DEFAULT, to, contentType, file);
    }

    default String uploadToDefaultStorage(String to, String contentType, File file, String pathInfo) throws IOException, OotpException {
        return upload(STORAGE_DEFAULT, to, contentType, file, pathInfo);
    }

    default String uploadToDefaultStorage(String to, String contentType, InputStream file, String fileName, long fileSize, long lastModified) throws IOException, OotpException {
        return upload(STORAGE_DEFAULT, to, contentType, file, fileName, fileSize, lastModified);
    }

    default String uploadToDefaultStorage(String to, String contentType, InputStream file, String fileName, long fileSize, long lastModified, String pathInfo) throws IOException, OotpException {
        return upload(STORAGE_DEFAULT, to, contentType, file, fileName, fileSize, lastModified, pathInfo);
    }

    /**
     * Custom-storage shortcuts take the storage name and leave the receiver null.
     */
    default String uploadToCustomStorage(String storage, String contentType, File file) throws IOException, OotpException {
        return upload(storage, null, contentType, file);
    }

    default String uploadToCustomStorage(String storage, String contentType, File file, String pathInfo) throws IOException, OotpException {
        return upload(storage, null, contentType, file, pathInfo);
    }

    default String uploadToCustomStorage(String storage, String contentType, InputStream file, String fileName, long fileSize, long lastModified) throws IOException, OotpException {
        return upload(storage, null, contentType, file, fileName, fileSize, lastModified);
    }

    default String uploadToCustomStorage(String storage, String contentType, InputStream file, String fileName, long fileSize, long lastModified, String pathInfo) throws IOException, OotpException {
        return upload(storage, null, contentType, file, fileName, fileSize, lastModified, pathInfo);
    }

    default String upload(String storage, String to, String contentType, File file) throws IOException, OotpException {
        return upload(storage, to, contentType, file, null);
    }

    /**
     * General File upload: it builds the same metadata and FileEntity as the file-system variant,
     * but sets a receiver rather than a repo.
     */
    default String upload(String storage, String to, String contentType, File file, String pathInfo) throws IOException, OotpException {
        ExsMetadata exsMetadata = (new ExsMetadata())
                       .withTo(to)
                       .withContentType(contentType)
                       .withContentLength(file.length())
                       .addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, file.getName());
        // As above, a zero time from File.lastModified leaves last-modified unset.
        long lastModified = file.lastModified();
        if (lastModified > 0L) {
            exsMetadata.setLastModified(new Date(lastModified));
        }

        FileEntity fileEntity = new FileEntity(file, ContentType.parse(contentType));
        ExsMessage exsMessage = new ExsMessage(new EntityBody(fileEntity), exsMetadata);
        return upload(exsMessage, storage, pathInfo);
    }

    default String upload(String storage, String to, String contentType, InputStream file, String fileName, long fileSize, long lastModified) throws IOException, OotpException {
        return upload(storage, to, contentType, file, fileName, fileSize, lastModified, null);
    }

    /**
     * Builds receiver-addressed metadata around the caller's size and time, then reuses the stream
     * upload, so its length rules apply.
     */
    default String upload(String storage, String to, String contentType, InputStream file, String fileName, long fileSize, long lastModified, String pathInfo) throws IOException, OotpException {
        ExsMetadata exsMetadata = (new ExsMetadata())
                       .withTo(to)
                       .withContentType(contentType)
                       .withContentLength(fileSize)
                       .addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, fileName);
        if (lastModified > 0L) {
            exsMetadata.setLastModified(new Date(lastModified));
        }

        return upload(file, exsMetadata, storage, pathInfo);
    }

    ExsMessage getFile(String fileId) throws IOException;

    /**
     * Returns the body's live stream without closing it; the caller owns the stream and must close
     * it.
     */
    default InputStream getStream(String fileId) throws IOException {
        ExsMessage exsMessage = getFile(fileId);
        return exsMessage.getBody().getContent();
    }

    default void copy(String fileId, File destination) throws IOException {
        // The FileOutputStream creates or truncates the destination before the file is fetched,
        // and try-with-resources closes it after the copy.
        try (FileOutputStream fos = new FileOutputStream(destination)) {
            copy(fileId, fos);
        }
    }

    default void copy(String fileId, Path destination) throws IOException {
        try (InputStream inputStream = getStream(fileId)) {
            // REPLACE_EXISTING overwrites an existing destination, and the fetched stream is
            // closed afterwards in every case.
            Files.copy(inputStream, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    default void copy(String fileId, OutputStream outputStream) throws IOException {
        // Closes only the fetched input; outputStream stays open for the caller and is only
        // flushed.
        try (InputStream inputStream = this.getStream(fileId)) {
            copy(inputStream, outputStream);
        }
    }

    /**
     * Fetches by URI rather than by file id; the URI overloads below mirror the file-id ones.
     */
    ExsMessage getUri(URI uri) throws IOException;

    default InputStream getStream(URI uri) throws IOException {
        ExsMessage exsMessage = getUri(uri);
        return exsMessage.getBody().getContent();
    }

    default void copy(URI uri, OutputStream outputStream) throws IOException {
        try (InputStream inputStream = this.getStream(uri)) {
            copy(inputStream, outputStream);
        }
    }

    default void copy(URI uri, File destination) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(destination)) {
            copy(uri, fos);
        }
    }

    default void copy(URI uri, Path destination) throws IOException {
        try (InputStream inputStream = this.getStream(uri)) {
            Files.copy(inputStream, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies until end of stream, flushes, closes neither stream and returns the byte count. For
     * example, a 10000-byte stream read in full buffers takes writes of 4096, 4096 and 1808 and
     * returns 10000.
     */
    static int copy(InputStream in, OutputStream out) throws IOException {
        Objects.requireNonNull(in, "No InputStream specified");
        Objects.requireNonNull(out, "No OutputStream specified");
        int byteCount = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        int bytesRead;
        // read returns -1 only at end of stream; a shorter read writes just the bytes it got.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            byteCount += bytesRead;
        }
        out.flush();
        return byteCount;
    }
}

/*
 * Routes outgoing messages in one of two ways: as ordinary messages, or, for non-text or large
 * bodies, by uploading the body through the file client and sending a short text reference in its
 * place. Receiving reverses this. getMessage fetches the stored message, and if its user metadata
 * holds a file reference, it downloads the file and returns that instead. Polling, info lookup,
 * ack and ret pass straight through to the wrapped message client, so only send and getMessage
 * behave differently from it.
 */
package org.teltatec.ootp.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * 如果不是文本消息或文件大于15000字节，使用文件传递功能。
 */
@Slf4j
public class SmartMessageClient implements MessageClient {
    /**
     * User-metadata key that carries the uploaded file id. It is also the prefix of the reference
     * message's text body, and getMessage checks the same key to detect a reference.
     */
    public static final String META_FILE_REF = "file-ref";
    private final MessageClient messageClient;
    private final FileClient fileClient;

    public SmartMessageClient(MessageClient messageClient, FileClient fileClient) {
        this.messageClient = messageClient;
        this.fileClient = fileClient;
    }

    public SmartMessageClient(OotpClient ootpClient) {
        this.messageClient = ootpClient.getMessageClient();
        this.fileClient = ootpClient.getFileClient();
    }

    @Override
    public String send(ExsMessage message) throws OotpException {
        ExsMetadata metadata = message.getMetadata();
        Long contentLength = metadata.getContentLength();
        String contentType = metadata.getContentType();
        String to = metadata.getTo();
        String type = metadata.getType();
        // Copied into a new map here, before processFileName runs, so later additions to the
        // original message's metadata do not reach this copy or the reference message built from
        // it.
        Map<String, String> userMetadata = new HashMap<>(metadata.getUserMetadata());

        // The content type is lowercased before matching, so "Application/JSON; charset=utf-8"
        // counts as text. Any text/ type qualifies, as does any application/ type containing json;
        // a null content type is never text.
        boolean isText = Optional.ofNullable(contentType).map(String::toLowerCase)
                .filter(s -> s.startsWith("text/") || (s.startsWith("application/") && s.contains("json")) )
                .isPresent();

        // An unknown length counts as small. For example, text/plain at 15000 bytes goes as a
        // normal message, while at 15001 bytes it goes through file transfer. A non-text body
        // always goes through file transfer, whatever its size.
        if (isText && (contentLength == null || contentLength <= 15000L)) {
            //使用普通消息传递
            log.info("文本消息并且文件小于 15000，发送普通消息：{}, {}",
                    contentType, contentLength);
            return messageClient.send(message);
        }

        log.info("不是文本消息或者消息体过大，使用文件传输：{}, {}", contentType, contentLength);

        //处理文件名
        processFileName(message);

        // 上传
        String fileId;
        try {
            // The whole original message, including any default file name just added, is uploaded.
            // An IOException becomes an OotpException, and no message is sent.
            fileId = fileClient.upload(message);
        } catch (IOException e) {
            throw new OotpException("文件上传失败", e);
        }

        //生成引用
        String text = META_FILE_REF + ":" + fileId;
        // Only to and type are carried over from the original metadata. The length is the UTF-8
        // byte count of the reference text; for example, file id abc gives file-ref:abc, which is
        // 12 bytes.
        ExsMetadata exsMetadata = new ExsMetadata()
                .withContentType("text/plain;charset=UTF-8")
                .withContentLength(text.getBytes(StandardCharsets.UTF_8).length)
                .withTo(to)
                .withType(type);
        exsMetadata.setUserMetadata(userMetadata);
        exsMetadata.addUserMetadata(META_FILE_REF, fileId);

        //不需要进入加解密环节
        exsMetadata.addUserMetadata(ExsCodec.META_CODEC_REQUIRED, "false");

        // Returns whatever the wrapped client returns for the reference message, not anything
        // produced by the upload.
        return messageClient.send(text, exsMetadata);
    }

    /**
     * Gives the message a default file name only when none is set, and in that case also stamps
     * the last-modified time with the current time. If a name already exists, the metadata is left
     * untouched.
     */
    void processFileName(ExsMessage message){
        ExsMetadata metadata = message.getMetadata();
        if (metadata.getUserMetadata(ExsMetadata.META_FILE_NAME) == null) {
            metadata.addUserMetadata(ExsMetadata.META_FILE_NAME, "file-ref.bin")
                    .withLastModified(new Date());
        }
    }

    @Override
    public PollResult poll(PollRequest request) throws OotpException {
        return messageClient.poll(request);
    }

    @Override
    public ExsMessage getMessage(String id) throws OotpException {
        ExsMessage message = messageClient.getMessage(id);
        String fileRef = message.getMetadata().getUserMetadata(META_FILE_REF);
        // A message without a file reference is returned exactly as fetched.
        if (fileRef == null) {
            return message;
        }
        try {
            ExsMessage file = fileClient.getFile(fileRef);
            // The downloaded file's metadata takes the id of the message that was requested, so
            // the result carries the id the caller asked for rather than the one the file store
            // assigned.
            file.getMetadata().setId(id);
            return file;
        } catch (IOException e) {
            throw new OotpException("下载文件出错", e);
        }
    }

    @Override
    public ExsMessageInfo getMessageInfo(String id) throws OotpException {
        return messageClient.getMessageInfo(id);
    }

    @Override
    public int ack(List<String> ids) throws OotpException {
        return messageClient.ack(ids);
    }

    @Override
    public int ret(List<String> ids) throws OotpException {
        return messageClient.ret(ids);
    }

    @Override
    public int ret(List<String> ids, Consumer<Object> requestConfigurer) throws OotpException {
        return messageClient.ret(ids, requestConfigurer);
    }
}

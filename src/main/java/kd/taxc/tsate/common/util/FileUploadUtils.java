/*
 * Uploads files to the attachment file service and reads stored files back as UTF-8 text.
 */
package kd.taxc.tsate.common.util;

import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 附件文件服务的上传与读取
 */
public class FileUploadUtils {

    /**
     * 上传到path，返回文件url；name为文件名
     */
    public static String upload(String path, String name, InputStream in) {
        // The url returned is the one the attachment service gives for this upload.
        return FileServiceFactory.getAttachmentFileService().upload(path, in);
    }

    /**
     * 按UTF-8读取文件内容，文件不存在时返回null
     */
    public static String getFileString(String url) {
        InputStream in;
        try {
            in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        } catch (UncheckedIOException e) {
            // Only an UncheckedIOException from opening the stream becomes null; any other
            // exception propagates.
            return null;
        }
        // InputStreamUtils reads the stream fully and closes it.
        return InputStreamUtils.getStringByInputStream(in);
    }
}

// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: a file service keeping files on disk under kd.fileservice.root.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {

    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService() {
        @Override
        public String upload(String path, InputStream in) {
            File file = new File(root(), path);
            try {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                return new FileInputStream(new File(root(), url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }

    private static File root() {
        return new File(System.getProperty("kd.fileservice.root",
                new File(System.getProperty("java.io.tmpdir"), "kd-fileservice").getPath()));
    }
}

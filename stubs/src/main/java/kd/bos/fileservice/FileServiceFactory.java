// Stand-in for the platform's file service factory: one local folder, -Drim.files=... or java.io.tmpdir/rim-files.
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService(root().resolve("attachment"));

    public static Path root() {
        String dir = System.getProperty("rim.files");
        if (dir == null || dir.isEmpty()) {
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "rim-files").toString();
        }
        return Paths.get(dir).toAbsolutePath().normalize();
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}

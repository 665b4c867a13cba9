// Stands in for the platform's FileServiceFactory: file services over a folder on this machine (setting "iba.file.dir").
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private FileServiceFactory() {
    }

    /** The folder named by the system property "iba.file.dir", else "iba-files" in the temp folder; created if missing. */
    public static Path getRootFolder() {
        String dir = System.getProperty("iba.file.dir");
        Path root = dir == null || dir.isEmpty()
                ? Paths.get(System.getProperty("java.io.tmpdir"), "iba-files") : Paths.get(dir);
        try {
            Files.createDirectories(root);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return root.toAbsolutePath().normalize();
    }

    public static FileService getAttachmentFileService() {
        return new FileService(getRootFolder().resolve("attachment"));
    }
}

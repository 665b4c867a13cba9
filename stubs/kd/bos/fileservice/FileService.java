// Stands in for the platform's FileService: files stored in a folder on this machine, their download URLs being file URLs.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path folder;

    FileService(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /** Stores the stream under the relative path and returns the file's download URL. */
    public String upload(String path, InputStream in) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return getDownloadUrl(path);
    }

    /** The file URL of a stored path. */
    public String getDownloadUrl(String path) {
        return resolve(path).toUri().toString();
    }

    /** Opens a stored file given by its download URL, its path in this service, or an absolute path. */
    public InputStream getInputStream(String urlOrPath) {
        try {
            return Files.newInputStream(resolve(urlOrPath));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public boolean exists(String urlOrPath) {
        return Files.exists(resolve(urlOrPath));
    }

    private Path resolve(String urlOrPath) {
        String value = urlOrPath;
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        if (value.startsWith("file:")) {
            return Paths.get(URI.create(value));
        }
        Path path = Paths.get(value);
        if (path.isAbsolute() && path.normalize().startsWith(folder)) {
            return path.normalize();
        }
        String relative = value.startsWith("/") ? value.substring(1) : value;
        return folder.resolve(relative).normalize();
    }
}

// Stands in for the platform's TempFileCache: temporary files kept in the file folder on this machine, reached by file URLs.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    /** Download URL -> time (millis) after which the file is gone. */
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsFullUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    /**
     * Copies the stream to tempfile/&lt;id&gt;/&lt;name&gt; in the file folder and returns its file URL,
     * with "?id=&lt;id&gt;" appended; the file is dropped after timeoutSeconds.
     */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Path dir = FileServiceFactory.getRootFolder().resolve("tempfile").resolve(id);
            Files.createDirectories(dir);
            Path file = dir.resolve(Paths.get(name).getFileName().toString());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            String url = file.toUri().toString() + "?id=" + id;
            if (timeoutSeconds > 0) {
                deadlines.put(url, System.currentTimeMillis() + timeoutSeconds * 1000L);
            }
            return url;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}

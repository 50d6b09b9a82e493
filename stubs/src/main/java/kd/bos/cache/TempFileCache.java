// Stand-in for the platform's temp-file cache: a file kept for a while under the local file folder and served by the
// host at /tempfile/download.do?id=...
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;

public class TempFileCache {

    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f]{32})");

    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Keeps the content for timeout seconds and answers the host URL it is served at. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Path file = FileServiceFactory.root().resolve("tempfile").resolve(id).resolve(Path.of(name).getFileName());
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(id, new Object[] { file, System.currentTimeMillis() + timeout * 1000L });
        return Host.baseUrl() + "/tempfile/download.do?id=" + id;
    }

    /** The content behind a URL saveAsUrl gave, or null when it is unknown or timed out. */
    public InputStream getInputStream(String url) {
        Path file = find(url == null ? null : idOf(url));
        try {
            return file == null ? null : Files.newInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    private static String idOf(String url) {
        Matcher m = ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** The file kept under the id (null when unknown or timed out; a timed-out file is deleted). */
    public Path find(String id) {
        Object[] entry = id == null ? null : files.get(id);
        if (entry == null) {
            return null;
        }
        Path file = (Path) entry[0];
        if ((Long) entry[1] < System.currentTimeMillis()) {
            files.remove(id);
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                // left for the folder's owner
            }
            return null;
        }
        return file;
    }
}

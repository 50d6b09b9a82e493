// Stand-in for the platform's attachment file service: files live under a local folder, addressed by paths such as
// "/rim/...". A missing file reads as a short "not exist." text, as the platform's service answers.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** The local file behind a stored path; paths leaving the folder are refused. */
    public Path resolve(String path) {
        Path file = root.resolve(path.replace('\\', '/').replaceAll("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("bad path: " + path);
        }
        return file;
    }

    /** Stores the content at the item's path and answers the stored path. */
    public String upload(FileItem item) {
        String path = '/' + item.getPath().replace('\\', '/').replaceAll("^/+", "");
        Path file = resolve(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            Path file = resolve(path);
            if (Files.isRegularFile(file)) {
                return Files.newInputStream(file);
            }
        } catch (IllegalArgumentException | IOException e) {
            // answered below as a missing file
        }
        return new ByteArrayInputStream("file not exist.".getBytes(StandardCharsets.UTF_8));
    }
}

// Stand-in for the platform's file to store: the path it goes to and its content (the name is not kept).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}

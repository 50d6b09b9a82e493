// Stand-in for the platform's attachment routes: upload into the attachment file service, download from it, and
// download of temp-file cache entries.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

final class Attachments {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Attachments() {
    }

    /** multipart/form-data with a file part -> {status:"success", url:<stored path>}, else {status:"fail", message}. */
    static void upload(HttpExchange ex) throws IOException {
        byte[] body = Host.body(ex);
        Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        JSONObject json = new JSONObject();
        if (b.find()) {
            byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            // parts follow each "--boundary"; the body opens with one, so a CRLF is put before it
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            for (int start = indexOf(data, delimiter, 0); start >= 0; ) {
                int next = indexOf(data, delimiter, start + delimiter.length);
                int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher name = FILENAME.matcher(head);
                if (name.find() && !name.group(1).isEmpty()) {
                    String fileName = Path.of(name.group(1).replace('\\', '/')).getFileName().toString();
                    String path = "/rim/upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + '/'
                            + UUID.randomUUID().toString().replace("-", "") + '/' + fileName;
                    InputStream in = new ByteArrayInputStream(data, headEnd + 4, next - headEnd - 4);
                    json.put("status", "success");
                    json.put("url", FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in)));
                    Host.sendJson(ex, 200, json);
                    return;
                }
                start = next;
            }
        }
        json.put("status", "fail");
        json.put("message", "no file in the request");
        Host.sendJson(ex, 200, json);
    }

    /** ?path=<stored path> -> the file's bytes, or 404 with a page saying the attachment does not exist. */
    static void download(HttpExchange ex) throws IOException {
        String path = Host.params(ex).get("path");
        Path file = null;
        try {
            file = path == null ? null : FileServiceFactory.getAttachmentFileService().resolve(path);
        } catch (IllegalArgumentException e) {
            // answered as missing
        }
        sendFile(ex, file);
    }

    /** ?id=<id from TempFileCache.saveAsUrl> -> the file's bytes, or 404. */
    static void tempDownload(HttpExchange ex) throws IOException {
        sendFile(ex, CacheFactory.getCommonCacheFactory().getTempFileCache().find(Host.params(ex).get("id")));
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            Host.send(ex, 404, "text/html;charset=UTF-8", "<html><body>附件不存在</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + URLEncoder.encode(name, "UTF-8"));
        Host.send(ex, 200, contentType(name), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "pdf":
                return "application/pdf";
            case "ofd":
                return "application/ofd";
            case "xml":
                return "application/xml";
            case "zip":
                return "application/zip";
            case "png":
            case "gif":
            case "bmp":
                return "image/" + ext;
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default:
                return "application/octet-stream";
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

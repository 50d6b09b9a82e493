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

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

final class Attachments {

    private Attachments() {
    }

    /** multipart/form-data with a file part -> {status:"success", url:<stored path>}, else {status:"fail", message}. */
    static void upload(HttpExchange ex) throws IOException {
        JSONObject json = new JSONObject();
        for (Object[] part : Host.multipart(ex).values()) {
            if (part[0] != null && !((String) part[0]).isEmpty()) {
                String fileName = Path.of(((String) part[0]).replace('\\', '/')).getFileName().toString();
                String path = "/rim/upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + '/'
                        + UUID.randomUUID().toString().replace("-", "") + '/' + fileName;
                InputStream in = new ByteArrayInputStream((byte[]) part[1]);
                json.put("status", "success");
                json.put("url", FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in)));
                Host.sendJson(ex, 200, json);
                return;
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
}

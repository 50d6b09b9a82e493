/*
 * Builds preview data (URL and type) for an attachment path, and returns file-service streams
 * unchanged after rejecting null.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.utils.FileUtils;

/**
 * 附件地址工具类
 */
public class UrlServiceUtils {

    /**
     * 附件的预览地址及类型
     *
     * @param url 文件服务路径或http地址
     * @return previewUrl 预览地址（文件服务路径走附件下载地址），previewType 预览类型（image、pdf、ofd等扩展名）
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url) {
        Map<String, String> result = new HashMap<>(4);
        if (url == null || url.isEmpty()) {
            return result;
        }
        String fileType = FileUtils.getFileType(url);
        // Any value starting with "http", https included, is used as is. Other paths go to the
        // download endpoint with the whole path URL-encoded, so "/a b/x.pdf" becomes
        // path=%2Fa+b%2Fx.pdf.
        result.put("previewUrl", url.startsWith("http") ? url : "/attachment/download.do?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
        // Every image extension becomes "image"; any other type from FileUtils, such as pdf or
        // ofd, is passed through.
        result.put("previewType", FileUtils.isImage(fileType) ? "image" : fileType);
        return result;
    }

    /**
     * 文件服务读出的附件流：附件按原文存储，原样返回
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) throws IOException {
        if (in == null) {
            throw new FileNotFoundException("file not exist.");
        }
        return in;
    }
}

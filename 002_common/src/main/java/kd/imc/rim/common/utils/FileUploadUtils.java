/*
 * Builds storage paths and uploads content to the platform attachment file service. Paths are
 * grouped by tenant, category and the current day. getSnapshotPathByUploadUrl derives a path
 * without an extension for derived files, from either a file service path or an http url.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 文件服务上传工具类
 */
public class FileUploadUtils {

    /**
     * This captures the value of the path query parameter up to the next "&".
     */
    private static final Pattern PATH_PARAM = Pattern.compile("[?&]path=([^&]+)");

    /**
     * 发票文件存储目录：/rim/租户/分类/yyyyMMdd/，后面直接拼文件名
     */
    public static String getInvoiceDir(String sub) {
        // The day comes from the server clock, so for sub "download" files go under
        // /rim/<tenant>/download/<yyyyMMdd>/.
        return "/rim/" + RequestContext.get().getTenantId() + '/' + sub + '/' + new SimpleDateFormat("yyyyMMdd").format(new Date()) + '/';
    }

    /**
     * 上传到文件服务
     *
     * @param path 存储路径（含文件名）
     * @param fileName 文件名
     * @return 文件服务路径
     */
    public static String upload(String path, String fileName, InputStream in) {
        // The returned value is the path that the file service reports for the stored file.
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    public static String uploadBytes(String path, String fileName, byte[] bytes) {
        return upload(path, fileName, new ByteArrayInputStream(bytes));
    }

    /**
     * 由文件地址得到快照等衍生文件的存储路径（不带扩展名）：文件服务路径去掉扩展名；http地址取其path参数，没有时按地址的md5放到snapshot目录
     */
    public static String getSnapshotPathByUploadUrl(String url) {
        String path = url;
        // The "http" prefix also matches https urls.
        if (url.startsWith("http")) {
            Matcher matcher = PATH_PARAM.matcher(url);
            // The path parameter is URL-decoded as UTF-8. Without it, the path is the md5 of the
            // whole url under that day's snapshot directory, so the same url gives different paths
            // on different days.
            path = matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : getInvoiceDir("snapshot") + DigestUtils.md5Hex(url);
        }
        int dot = path.lastIndexOf('.');
        // A dot counts only when it comes after the last slash. "/x/f.pdf" gives "/x/f", and
        // "/a.b/file" is kept whole.
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }
}

/*
 * Downloads files over HTTP, works out their extension, stores them in the file service, and keeps
 * a table that maps remote urls to stored paths. The extension comes first from the
 * Content-Disposition file name, then from the Content-Type, and last from the url.
 * downLoadAndUpload ties these steps together and reports the outcome in a JSON object that stays
 * empty on failure. The other helpers cover extension checks and file type codes.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 文件工具类
 */
public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Rows in this entity hold fileid, file_url, http_url and file_type.
     */
    private static final String DOWNLOAD_FILE = "rim_download_file";

    /**
     * The list is lowercase, and isImage lowercases its input before the lookup.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");

    /**
     * This matches both filename="a.pdf" and filename*=UTF-8''a.pdf, capturing up to a quote or
     * semicolon. When both forms are present, the first one in the header wins.
     */
    private static final Pattern FILE_NAME = Pattern.compile("filename\\*?=[\"']?(?:UTF-8'')?([^\"';]+)", Pattern.CASE_INSENSITIVE);

    // Content-Type -> 扩展名
    private static final String[][] CONTENT_TYPES = {{"pdf", "pdf"}, {"ofd", "ofd"}, {"jpeg", "jpg"}, {"png", "png"}, {"bmp", "bmp"},
        {"gif", "gif"}, {"tif", "tif"}, {"spreadsheetml", "xlsx"}, {"ms-excel", "xls"}, {"xml", "xml"}, {"zip", "zip"}};

    /**
     * 文件名或地址的扩展名（小写，不带点），没有时为空串
     */
    public static String getFileType(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        // The query and fragment are cut first, then only the last path segment is kept.
        // "/a.b/f.PDF?x=1" gives "pdf", "/a.b/file" gives "", and a trailing dot gives "".
        String name = fileName.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public static boolean checkFileType(String fileName, String... fileTypes) {
        String fileType = getFileType(fileName);
        // A blank file name yields "", which matches only an empty type argument.
        return Arrays.stream(fileTypes).anyMatch(fileType::equalsIgnoreCase);
    }

    public static boolean isExcel(String fileName) {
        return checkFileType(fileName, "xls", "xlsx");
    }

    public static boolean isImage(String fileType) {
        return fileType != null && IMAGE_TYPES.contains(fileType.toLowerCase());
    }

    /**
     * 文件类型编码转扩展名：1 pdf，2 图片，4 ofd；其他值原样返回
     */
    public static String convertFileType(String fileType) {
        // Code 2 always maps to jpg whatever the real image format is. Other codes, including
        // null, are returned unchanged.
        if ("1".equals(fileType)) {
            return "pdf";
        } else if ("2".equals(fileType)) {
            return "jpg";
        } else if ("4".equals(fileType)) {
            return "ofd";
        }
        return fileType;
    }

    /**
     * 文件地址对应的文件id（地址的md5）
     */
    public static String getFileId(String url) {
        // The same url always gives the same id, which serves as the key in rim_download_file and
        // as the default stored file name.
        return DigestUtils.md5Hex(url);
    }

    /**
     * 按文件id查询本地地址与远程地址
     *
     * @return 左为本地文件地址，右为远程文件地址；没有记录时为null
     */
    public static Pair<String, String> queryFileUrl(String fileId) {
        // Only the two url columns are read, for the row with this file id.
        DynamicObject obj = QueryServiceHelper.queryOne(DOWNLOAD_FILE, "file_url,http_url", new QFilter[] {new QFilter("fileid", "=", fileId)});
        return obj == null ? null : Pair.of(obj.getString("file_url"), obj.getString("http_url"));
    }

    /**
     * 记录远程地址与本地地址的对应关系，同一文件id只保留一条
     */
    public static void saveFilePath(String remoteUrl, String localUrl, String fileId, String fileType) {
        // An existing row for the id is updated in place, and a new one is created only when none
        // is found.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DOWNLOAD_FILE, "fileid,file_url,http_url,file_type",
            new QFilter[] {new QFilter("fileid", "=", fileId)});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_FILE);
            obj.set("fileid", fileId);
        }
        obj.set("file_url", localUrl);
        obj.set("http_url", remoteUrl);
        obj.set("file_type", fileType);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * 读取http响应的内容
     *
     * @param url 文件地址，响应头不能确定类型时按它取扩展名
     * @return 左为扩展名（html页面为html），右为内容；无内容时为null
     */
    public static Pair<String, byte[]> getContentFromResonse(String url, CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        // The whole body is read into memory before the type checks, even when it turns out to be
        // an HTML page.
        byte[] content = EntityUtils.toByteArray(entity);
        // A missing Content-Type header is treated as "", and the value is lowercased for the
        // substring checks.
        String contentType = entity.getContentType() == null ? "" : entity.getContentType().getValue().toLowerCase();
        // An HTML page is reported as "html" whatever the disposition header says, so callers can
        // tell a page from a file.
        if (contentType.contains("text/html")) {
            return Pair.of("html", content);
        }
        Header disposition = response.getFirstHeader("Content-Disposition");
        Matcher matcher = FILE_NAME.matcher(disposition == null ? "" : disposition.getValue());
        // The captured name is URL-decoded before its extension is taken, and no match gives "".
        String fileType = matcher.find() ? getFileType(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8)) : "";
        // The loop stops at the first content type that matches. A miss resets fileType to "",
        // which is harmless because the loop only runs while it is empty.
        for (int i = 0; i < CONTENT_TYPES.length && fileType.isEmpty(); i++) {
            fileType = contentType.contains(CONTENT_TYPES[i][0]) ? CONTENT_TYPES[i][1] : "";
        }
        // If neither header gave an extension, the url's extension is used, which may be "".
        return Pair.of(fileType.isEmpty() ? getFileType(url) : fileType, content);
    }

    /**
     * 下载文件并上传到文件服务
     *
     * @param fileName 存储的文件名，为空时为地址的md5加扩展名
     * @return file_url 文件服务地址、file_type 扩展名；下载失败时为空对象
     */
    public static JSONObject downLoadAndUploadWithFileType(String url, String fileName) {
        // A new empty object is passed in, so a failed download returns {}.
        return downLoadAndUpload(url, fileName, false, new JSONObject());
    }

    /**
     * 下载文件并上传到文件服务
     *
     * @param useSystemProxy 是否使用jvm的代理设置
     * @return 文件服务地址，失败时为null
     */
    public static String downLoadAndUpload(String url, String fileName, boolean useSystemProxy) {
        // getString returns null when no file_url was set.
        return downLoadAndUpload(url, fileName, useSystemProxy, new JSONObject()).getString("file_url");
    }

    private static JSONObject downLoadAndUpload(String url, String fileName, boolean useSystemProxy, JSONObject result) {
        // Try-with-resources closes the response. The url goes through replaceUrl before the GET
        // is sent.
        try (CloseableHttpResponse response = HttpUtil.getConnection(null, useSystemProxy).execute(HttpUtil.getHttpGet(HttpUtil.replaceUrl(url)))) {
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status skips the body entirely and is logged along with the url.
            Pair<String, byte[]> content = statusCode == 200 ? getContentFromResonse(url, response) : null;
            if (content == null) {
                logger.info("下载文件失败{}：{}", statusCode, url);
                return result;
            }
            String name = StringUtils.isNotBlank(fileName) ? fileName
                : getFileId(url) + (content.getLeft().isEmpty() ? "" : '.' + content.getLeft());
            result.put("file_url", FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("download") + name, name, content.getRight()));
            // file_type is taken from the final name, so the extension of a given fileName wins
            // over the detected one.
            result.put("file_type", getFileType(name));
        } catch (Exception e) {
            // The exception is logged, and the result keeps whatever was set before the failure.
            logger.error("下载文件失败" + url, e);
        }
        return result;
    }

    public static byte[] getByte(InputStream in) throws IOException {
        // This reads until the end of the stream and does not close it, so the caller still owns
        // the stream.
        return in.readAllBytes();
    }
}

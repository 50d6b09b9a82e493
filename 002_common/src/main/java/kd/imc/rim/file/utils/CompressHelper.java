/*
 * Base64-decodes a text, gunzips the resulting bytes, and returns them as UTF-8 text; null or
 * empty input gives null.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * 压缩数据解码工具类
 */
public class CompressHelper {

    /**
     * Base64解码后再GZip解压，与ZipUtil.compress相反
     *
     * @param str Base64(gzip)字符串
     * @return UTF-8 文本，空串时返回 null
     * @throws IOException 数据不是gzip格式
     */
    public static String decodeBase64AndGZip(String str) throws IOException {
        if (str == null || str.isEmpty()) {
            return null;
        }
        // GZIPInputStream reads the gzip header when it is constructed, so input that is not gzip
        // fails here with an IOException. The stream is closed by try-with-resources.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decodeBase64(str)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

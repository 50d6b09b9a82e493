/*
 * Two kinds of helpers. Zip parsing is handed to ZipExtractUtil, which returns a JSONObject
 * holding the entry name and text, or null. Compression turns a string into UTF-8 bytes, GZIPs
 * them in memory and returns the result as Base64 text. Null or empty input to either compress
 * method gives null.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import kd.imc.rim.common.utils.extract.ZipExtractUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * zip压缩文件解析工具类
 */
public class ZipUtil {

    /**
     * 解析zip文件，根据方式获取xbrl文件xml结构
     *
     * @param fileData
     * @return
     */
    public static JSONObject getXbrl(byte[] fileData) {
        // Signature checking is off in this overload.
        return ZipExtractUtil.extractXbrl(fileData, false);
    }

    /**
     * 解析zip文件，根据方式获取xbrl文件xml结构
     *
     * @param fileData
     * @return
     */
    public static JSONObject getXbrl(byte[] fileData, boolean checkSign) {
        return ZipExtractUtil.extractXbrl(fileData, checkSign);
    }

    /**
     * 解析zip文件，根据方式获取xml文件
     *
     * @param fileData
     * @return
     */
    public static JSONObject getXml(byte[] fileData) {
        // extractXml returns null for any archive holding more than one entry.
        return ZipExtractUtil.extractXml(fileData, false);
    }

    /**
     * 压缩字符串
     *
     * @param str
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String compress(String str) throws UnsupportedEncodingException {
        // Null or empty input returns null, not an encoded empty archive.
        if (str == null || str.length() == 0) {
            return null;
        }
        // UTF-8 is always supported by the JVM, so the declared exception does not arise here.
        return compress(str.getBytes("UTF-8"));
    }

    /**
     * 压缩数组
     *
     * @param bytes
     * @return
     */
    public static String compress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the GZIP stream before out is read, which writes the GZIP
        // trailer; reading out earlier would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        } catch (IOException e) {
        }
        byte[] result = out.toByteArray();
        // The compressed bytes are Base64-encoded so the result can travel as text.
        return Base64.encodeBase64String(result);
    }
}

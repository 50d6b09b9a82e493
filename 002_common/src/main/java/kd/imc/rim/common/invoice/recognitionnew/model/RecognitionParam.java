/*
 * Carries one file to be recognized: its bytes and name, an extension map, a fixed recognition
 * type and an optional app code. The md5 of the bytes serves as the cache key.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 识别参数：文件内容及文件名，extMap 存放 eid、taxNo、orgId，appCode 有值时为海外发票识别
 */
public class RecognitionParam {

    private final byte[] fileContent;
    private final String fileName;
    private final Map<String, Object> extMap;
    /**
     * Always "1", since it is final, initialized here and has no setter.
     */
    private final String recogType = "1";
    private String appCode;

    public RecognitionParam(byte[] fileContent, String fileName, Map<String, Object> extMap) {
        this.fileContent = fileContent;
        this.fileName = fileName;
        this.extMap = extMap;
    }

    /**
     * Each call wraps the same array in a new stream, so reading one stream does not advance
     * another.
     */
    public ByteArrayInputStream getFileByteArrayInputStream() {
        return new ByteArrayInputStream(fileContent);
    }

    /**
     * 文件内容的md5，识别结果按它缓存
     */
    public String getFileHash() {
        // Returns the 32-character lowercase hex md5 of the whole content, recomputed on every
        // call.
        return DigestUtils.md5Hex(fileContent);
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public String getRecogType() {
        return recogType;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }
}

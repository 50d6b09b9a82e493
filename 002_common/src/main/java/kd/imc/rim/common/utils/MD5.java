package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要
 */
public class MD5 {

    /**
     * UTF-8 文本的 32 位小写十六进制 MD5
     */
    public static String md5Hex(String text) {
        // The same text always gives the same 32 lowercase hex characters.
        return DigestUtils.md5Hex(text);
    }
}

/*
 * Reads OFD file bytes through OfdReadUtil to return the embedded XBRL text, and hands signature
 * checks to OfdSignUtil.
 */
package kd.imc.rim.common.utils.extract;

import java.util.Map;

import kd.imc.rim.file.utils.ofd.OfdReadUtil;
import kd.imc.rim.file.utils.ofd.OfdSignUtil;

public class OfdExtractUtil {


    /**
     * 从一个ofd的字节码中解析出xbrl的字符串
     *
     * @param fileData 字节码
     * @return xbrl的字符串
     */
    public static String getXbrlStr(byte[] fileData) {
        String str = null;
        Map<String, Object> invoiceMap = OfdReadUtil.extractData(fileData);
        // Text is returned only when file_type is "xbrl"; otherwise the result is null. A null
        // file_data becomes the string "null".
        if ("xbrl".equals(invoiceMap.get("file_type"))) {
            str = String.valueOf(invoiceMap.get("file_data"));
        }
        return str;
    }

    /**
     * 校验ofd中xbrl文件的签章
     *
     * @param fileData
     * @return
     */
    public static boolean verifySign(byte[] fileData) {
        return OfdSignUtil.verifySign(fileData, false);
    }
}

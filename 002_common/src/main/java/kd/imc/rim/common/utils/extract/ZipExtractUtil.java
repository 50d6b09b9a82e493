/*
 * Unzips a byte array in memory into a map from entry name to text, decoding each entry as UTF-8
 * lines, then picks out an XML entry. extractXbrl scans every entry for names containing one of
 * the four markers in XBRLNAME_LIST. extractXml accepts only archives with a single entry. Unzip
 * errors are logged and the entries read so far are returned, so callers see an empty map or null
 * instead of an exception. extractFile keeps line breaks, while extractFileForXml joins lines with
 * none.
 */
package kd.imc.rim.common.utils.extract;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * zip压缩文件解析工具类
 */
public class ZipExtractUtil {

    private static Log logger = LogFactory.getLog(ZipExtractUtil.class);

    /**
     * Matched with contains, so a name such as "a/inv_ord_issuer_01.xml" qualifies.
     */
    private static final List<String> XBRLNAME_LIST = Stream.of("inv_ord_issuer", "inv_ord_receiver", "inv_spcl_issuer", "inv_spcl_receiver").collect(Collectors.toList());


    /**
     * 解析zip文件，根据方式获取xbrl文件xml结构
     *
     * @param fileData
     * @return
     */
    public static JSONObject extractXbrl(byte[] fileData, boolean checkSign) {
        JSONObject xbrlInfo = null;
        Map<String, String> zipResult = extractFile(fileData);
        logger.info("解析出的附件：{}", zipResult.keySet());

        String source = "";

        // HashMap order is unspecified. When several entries match, the last one visited wins, and
        // which one that is can vary.
        for (Map.Entry<String, String> zipItem : zipResult.entrySet()) {
            for (String xbrlName : XBRLNAME_LIST) {
                if (!zipItem.getKey().contains(xbrlName)) {
                    continue;
                }
                // The suffix test has no dot, so any name ending in "xml" is taken. For example,
                // "inv_spcl_receiver.xml" yields name "inv_spcl_receiver.xml" and its text as
                // message.
                if (zipItem.getKey().endsWith("xml")) {
                    source = zipItem.getValue();
                    xbrlInfo = new JSONObject();
                    xbrlInfo.put("name", zipItem.getKey());
                    xbrlInfo.put("message", source);
                } else if (checkSign && zipItem.getKey().endsWith("sign")) {
                }

            }
        }
        logger.info("xbrl解析结果：" + xbrlInfo);
        return xbrlInfo;
    }

    /**
     * 解析zip文件为map
     *
     * @param fileData
     * @return
     */
    public static Map<String, String> extractFile(byte[] fileData) {
        // A null or corrupt input makes the stream setup or reading throw inside the try, so the
        // result is empty or partial.
        Map<String, String> result = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(fileData));
             BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));) {
            ZipEntry ze;
            // The inner readLine loop ends at each entry boundary, because the zip stream signals
            // end of data per entry; getNextEntry then moves to the next one.
            while ((ze = in.getNextEntry()) != null) {
                // Directories are skipped, so only file entries appear in the map.
                if (ze.isDirectory()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line gets '\n', so CRLF text becomes LF and a final newline is added
                    // even if the entry had none.
                    sb.append(line).append('\n');
                }
                // A repeated entry name replaces the earlier text.
                result.put(ze.getName(), sb.toString());
            }
        } catch (Exception e) {
            logger.error("zip解析失败", e);
        }
        return result;
    }

    /**
     * 解析zip文件为map
     *
     * @param fileData
     * @return
     */
    public static Map<String, String> extractFileForXml(byte[] fileData) {
        // Capacity 1 suits extractXml, which uses only single-entry archives.
        Map<String, String> result = new HashMap<>(1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(fileData));
             BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, so "a\nb" becomes "ab".
                    sb.append(line);
                }
                result.put(ze.getName(), sb.toString());
            }
        } catch (Exception e) {
            logger.error("zip解析失败", e);
        }
        return result;
    }

    /**
     * 解析zip文件，根据方式获取xml文件
     *
     * @param fileData
     * @return
     */
    public static JSONObject extractXml(byte[] fileData, boolean checkSign) {
        JSONObject xmlInfo = null;
        Map<String, String> zipResult = extractFileForXml(fileData);
        logger.info("解析出的附件：{}", zipResult.keySet());

        // An empty map skips the loop and returns null as well.
        if (zipResult.size() > 1) {
            // 附件多于一个时不处理
            return null;
        }

        String source = "";

        for (Map.Entry<String, String> zipItem : zipResult.entrySet()) {
            // The single entry must end with "xml"; any other name leaves the result null.
            if (zipItem.getKey().endsWith("xml")) {
                source = zipItem.getValue();
                xmlInfo = new JSONObject();
                xmlInfo.put("name", zipItem.getKey());
                xmlInfo.put("message", source);
            } else if (checkSign && zipItem.getKey().endsWith("sign")) {
                String value = zipItem.getValue();
            }
        }
        logger.info("xml解析结果：" + xmlInfo);
        return xmlInfo;
    }
}

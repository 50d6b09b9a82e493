/*
 * Reads an OFD package held in memory. unzip turns it into a map from entry names to bytes, and
 * getDocRoot follows the DocRoot element of OFD.xml to the document file. find resolves each
 * location an XML element gives against the file that named it. extractData walks from OFD.xml to
 * the document, then to its Attachments list and each Attachment's FileLoc, and returns the first
 * attachment that is XBRL. parse, elements and text are the shared XML helpers, and OfdSignUtil
 * uses the same ones to follow Signatures.
 */
package kd.imc.rim.file.utils.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * ofd文件读取工具类：ofd为zip包，入口OFD.xml指向文档Document.xml，附件及自定义标签中存放发票数据
 */
public class OfdReadUtil {

    private static final Log logger = LogFactory.getLog(OfdReadUtil.class);

    /**
     * Namespace URI whose presence anywhere in an attachment's text marks it as XBRL, even when
     * its Format attribute says otherwise.
     */
    private static final String XBRL_NS = "http://www.xbrl.org/2003/instance";

    /**
     * 解析ofd附件中携带的xbrl发票数据
     *
     * @param fileData ofd字节码
     * @return file_type（xbrl）及file_data（文件内容）；无数据时为空map
     */
    public static Map<String, Object> extractData(byte[] fileData) {
        Map<String, Object> result = new HashMap<>(4);
        // Any failure along the chain lands in the catch below and yields the empty map: a bad
        // zip, a missing OFD.xml or DocRoot, or unparsable XML.
        try {
            Map<String, byte[]> files = unzip(fileData);
            String docRoot = getDocRoot(files);
            // Attachments is looked up in the document XML and resolved relative to the document's
            // directory; a document without one returns the empty map.
            String attachsPath = find(files, docRoot, text(parse(files.get(docRoot)), "Attachments"));
            if (attachsPath == null) {
                return result;
            }
            // Attachments are tried in document order; the first one that qualifies wins and later
            // ones are ignored.
            for (Element attach : elements(parse(files.get(attachsPath)), "Attachment")) {
                String loc = find(files, attachsPath, text(attach, "FileLoc"));
                if (loc == null) {
                    continue;
                }
                String data = new String(files.get(loc), StandardCharsets.UTF_8);
                // Format is compared case-insensitively, so "XBRL" also matches; otherwise the
                // content, decoded as UTF-8, is searched for the XBRL namespace.
                if ("xbrl".equalsIgnoreCase(attach.getAttribute("Format")) || data.contains(XBRL_NS)) {
                    result.put("file_type", "xbrl");
                    result.put("file_data", data);
                    return result;
                }
            }
        } catch (Exception e) {
            logger.error("ofd解析失败", e);
        }
        return result;
    }

    /**
     * 解压ofd包，文件名不带开头的“/”
     */
    public static Map<String, byte[]> unzip(byte[] fileData) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(fileData))) {
            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    // Backslashes become slashes and leading slashes are stripped, so
                    // "\Doc_0\Document.xml" or "/OFD.xml" is keyed as "Doc_0/Document.xml" or
                    // "OFD.xml", the form find produces. A later entry with the same normalised
                    // name replaces the earlier one.
                    files.put(ze.getName().replace('\\', '/').replaceFirst("^/+", ""), in.readAllBytes());
                }
            }
        }
        // An archive with no OFD.xml at its root is rejected here, so callers can read
        // files.get("OFD.xml") without a null check.
        if (!files.containsKey("OFD.xml")) {
            throw new IOException("OFD.xml not found");
        }
        return files;
    }

    /**
     * 第一个文档的Document.xml路径
     */
    public static String getDocRoot(Map<String, byte[]> files) throws Exception {
        // OFD.xml sits at the root, so a relative DocRoot resolves from the root directory.
        String docRoot = find(files, "OFD.xml", text(parse(files.get("OFD.xml")), "DocRoot"));
        if (docRoot == null) {
            throw new IOException("DocRoot not found");
        }
        return docRoot;
    }

    /**
     * 按ofd的路径规则解析文件位置：“/”开头为包内绝对路径，否则相对于base所在目录（找不到时依次向上级目录查找）
     *
     * @return 包内存在的文件名，否则为null
     */
    public static String find(Map<String, byte[]> files, String base, String loc) {
        if (loc == null || loc.trim().isEmpty()) {
            return null;
        }
        loc = loc.trim().replace('\\', '/');
        // dir keeps its trailing slash: for base "Doc_0/Signs/Signatures.xml" it is
        // "Doc_0/Signs/". For a base with no slash, lastIndexOf gives -1 and dir becomes empty.
        String dir = loc.startsWith("/") ? "" : base.substring(0, base.lastIndexOf('/') + 1);
        while (true) {
            // normalize also drops the leading slash of an absolute loc, matching how unzip keys
            // entries.
            String path = normalize(dir + loc);
            if (files.containsKey(path)) {
                return path;
            }
            // An absolute loc starts with an empty dir, so it gets exactly one try.
            if (dir.isEmpty()) {
                return null;
            }
            // Strips the last directory. Searching from index length-2 skips the trailing slash,
            // so "Doc_0/Signs/" becomes "Doc_0/" and then "", giving tries for Doc_0/Signs/x,
            // Doc_0/x and x.
            dir = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
        }
    }

    private static String normalize(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            // A leading ".." with nothing to remove is dropped, so "../a.xml" normalises to
            // "a.xml"; empty and "." segments vanish too, so "a//./b" becomes "a/b".
            if ("..".equals(part) && !parts.isEmpty()) {
                parts.remove(parts.size() - 1);
            } else if (!part.isEmpty() && !".".equals(part) && !"..".equals(part)) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    public static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getElementsByTagNameNS with "*" in elements and text
        // match on local names whatever the prefix.
        factory.setNamespaceAware(true);
        // With this feature the parser throws on any DOCTYPE declaration, so such XML fails here
        // and goes to the caller's error path.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /**
     * 按本地名（不论命名空间）取全部下级元素，文档顺序
     */
    public static List<Element> elements(Element parent, String localName) {
        // getElementsByTagNameNS searches all descendants, not just direct children, so nested
        // elements with the same local name are included.
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        List<Element> result = new ArrayList<>(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /**
     * 第一个本地名为localName的下级元素的文本，没有时为null
     */
    public static String text(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        // The text is trimmed; an element that is present but empty gives "", not null.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}

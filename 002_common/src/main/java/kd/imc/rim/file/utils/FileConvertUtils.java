/*
 * Renders PDF and OFD files to JPEG or PDF bytes with PDFBox, uploads the result through
 * FileUploadUtils and returns the file-service address. PDF input is loaded directly. OFD input is
 * first rebuilt as an in-memory PDF by OfdRender, which unpacks the package, registers resources
 * and template pages, then draws each page's templates and own objects. toJpg renders one page at
 * 150 DPI, and each public method closes its PDDocument after uploading. One system TrueType font
 * is found lazily, cached in a static field, and shared by all renders as the fallback for OFD
 * text.
 */
package kd.imc.rim.file.utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.w3c.dom.Element;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.file.utils.ofd.OfdReadUtil;

/**
 * 版式文件转换工具类：pdf转图片，ofd转图片、pdf，转换结果上传到文件服务
 */
public class FileConvertUtils {

    private static final Log logger = LogFactory.getLog(FileConvertUtils.class);

    /**
     * At this resolution an A4 page of 595 x 842 points becomes about 1240 x 1754 pixels.
     */
    private static final float DPI = 150;

    // ofd坐标单位为毫米
    private static final float MM = 72 / 25.4f;

    /**
     * Written only inside the synchronized getSystemFont. It stays null when no .ttf file is
     * found, so the search runs again on the next call.
     */
    private static File systemFont;

    /**
     * pdf首页转jpg并上传
     *
     * @param fileName 文件名
     * @param path 文件服务存储路径
     * @return 文件服务地址
     */
    public static String pdf2imageAndUpload(byte[] pdf, String fileName, String path) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return FileUploadUtils.uploadBytes(path, fileName, toJpg(doc, 0));
        }
    }

    /**
     * ofd指定页（从0开始）转jpg并上传
     */
    public static String ofd2image(byte[] ofd, int page, String fileName, String path) throws Exception {
        // The document built by OfdRender is owned and closed here. page counts from 0.
        try (PDDocument doc = new OfdRender(ofd).pdf) {
            return FileUploadUtils.uploadBytes(path, fileName, toJpg(doc, page));
        }
    }

    /**
     * ofd转pdf并上传
     */
    public static String ofd2pdf(byte[] ofd, String fileName, String path) throws Exception {
        try (PDDocument doc = new OfdRender(ofd).pdf) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return FileUploadUtils.uploadBytes(path, fileName, out.toByteArray());
        }
    }

    private static byte[] toJpg(PDDocument doc, int page) throws IOException {
        // RGB has no alpha channel, which the JPEG output below cannot store.
        BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(page, DPI, ImageType.RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Splits on spaces and commas, so "0 0 210 297" gives [0, 0, 210, 297] and "1,2 3" gives [1,
     * 2, 3]. Null or blank text gives an empty array, and a non-numeric item throws
     * NumberFormatException.
     */
    private static float[] numbers(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new float[0];
        }
        String[] items = value.trim().split("[\\s,]+");
        float[] result = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Float.parseFloat(items[i]);
        }
        return result;
    }

    /**
     * 系统中的TrueType字体，优先中文字体；ofd未嵌入字体时使用
     */
    private static synchronized File getSystemFont() {
        if (systemFont == null) {
            List<Path> fonts = new ArrayList<>();
            // When WINDIR is unset, the last entry is "null/Fonts", which is not a directory and
            // is skipped. Only .ttf files are collected.
            for (String dir : new String[] {"/usr/share/fonts", "/usr/local/share/fonts", "/Library/Fonts", System.getenv("WINDIR") + "/Fonts"}) {
                if (Files.isDirectory(Paths.get(dir))) {
                    try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
                        walk.filter(p -> p.toString().toLowerCase().endsWith(".ttf")).forEach(fonts::add);
                    } catch (IOException e) {
                        logger.info("读取字体目录失败{}", dir);
                    }
                }
            }
            // Names hinting at CJK fonts rank 0, dejavusans.ttf ranks 1 and any other font 2. min
            // keeps the first file found among those with the lowest rank.
            fonts.stream().min(Comparator.comparingInt(p -> {
                String name = p.getFileName().toString().toLowerCase();
                return name.matches(".*(cjk|wqy|sim|song|hei|kai|droid|uming|ukai).*") ? 0 : "dejavusans.ttf".equals(name) ? 1 : 2;
            })).ifPresent(p -> systemFont = p.toFile());
        }
        return systemFont;
    }

    /**
     * ofd绘制为pdf：页面模板、文字、路径、图片
     */
    private static class OfdRender {

        /**
         * Every entry of the unpacked OFD package, keyed by path. All resource, template and page
         * lookups read from it.
         */
        private Map<String, byte[]> files;

        /**
         * The PDF being built. The enclosing class reads it after construction and must close it.
         */
        private final PDDocument pdf = new PDDocument();

        // 资源ID -> 包内文件（字体、图片）
        private final Map<String, String> res = new HashMap<>();

        /**
         * Maps each TemplatePage ID to its content file; it is filled before any page is drawn, so
         * Template references resolve.
         */
        private final Map<String, String> templates = new HashMap<>();

        /**
         * Per font ID, including the fallback chosen for IDs whose own font failed, so each ID is
         * resolved only once.
         */
        private final Map<String, PDFont> fonts = new HashMap<>();

        /**
         * A null value marks an image that failed to load, so loading it is not attempted again.
         */
        private final Map<String, PDImageXObject> images = new HashMap<>();

        /**
         * Created at most once per render, because a font loaded into one PDDocument belongs to
         * that document.
         */
        private PDFont defaultFont;

        /**
         * Resources and template paths are registered before pages, because drawing looks up
         * fonts, images and templates by ID. Any failure, including a package without pages,
         * closes the half-built PDF and rethrows, since the caller never gets an object it could
         * close.
         */
        private OfdRender(byte[] ofd) throws Exception {
            try {
                files = OfdReadUtil.unzip(ofd);
                String docRoot = OfdReadUtil.getDocRoot(files);
                Element doc = OfdReadUtil.parse(files.get(docRoot));
                for (String resName : new String[] {"PublicRes", "DocumentRes"}) {
                    for (Element resLoc : OfdReadUtil.elements(doc, resName)) {
                        loadRes(OfdReadUtil.find(files, docRoot, resLoc.getTextContent()));
                    }
                }
                for (Element tpl : OfdReadUtil.elements(doc, "TemplatePage")) {
                    templates.put(tpl.getAttribute("ID"), OfdReadUtil.find(files, docRoot, tpl.getAttribute("BaseLoc")));
                }
                // The page size used for pages that declare none.
                String defaultBox = OfdReadUtil.text(doc, "PhysicalBox");
                for (Element page : OfdReadUtil.elements(doc, "Page")) {
                    addPage(OfdReadUtil.find(files, docRoot, page.getAttribute("BaseLoc")), defaultBox);
                }
                if (pdf.getNumberOfPages() == 0) {
                    throw new IOException("ofd has no page");
                }
            } catch (Exception e) {
                pdf.close();
                throw e;
            }
        }

        private void loadRes(String resPath) throws Exception {
            if (resPath == null) {
                return;
            }
            Element resRoot = OfdReadUtil.parse(files.get(resPath));
            String baseLoc = resRoot.getAttribute("BaseLoc");
            // An absolute BaseLoc is used as given, and a relative one is joined to the resource
            // file's directory. For example, Doc_0/PublicRes.xml with BaseLoc Res gives
            // Doc_0/Res/_, a path to an entry inside that directory, like the file paths passed to
            // find elsewhere.
            String base = (baseLoc.startsWith("/") ? "" : resPath.substring(0, resPath.lastIndexOf('/') + 1)) + baseLoc + "/_";
            for (Element font : OfdReadUtil.elements(resRoot, "Font")) {
                // One map holds every resource ID, so a resource file loaded later, such as a
                // page's PageRes, replaces an entry with the same ID.
                res.put(font.getAttribute("ID"), OfdReadUtil.find(files, base, OfdReadUtil.text(font, "FontFile")));
            }
            for (Element media : OfdReadUtil.elements(resRoot, "MultiMedia")) {
                res.put(media.getAttribute("ID"), OfdReadUtil.find(files, base, OfdReadUtil.text(media, "MediaFile")));
            }
        }

        private void addPage(String pagePath, String defaultBox) throws Exception {
            if (pagePath == null) {
                return;
            }
            Element page = OfdReadUtil.parse(files.get(pagePath));
            for (Element pageRes : OfdReadUtil.elements(page, "PageRes")) {
                loadRes(OfdReadUtil.find(files, pagePath, pageRes.getTextContent()));
            }
            String pageBox = OfdReadUtil.text(page, "PhysicalBox");
            // The box is x, y, width, height in millimetres. The page's own box is used first,
            // then the document default, then A4.
            float[] box = numbers(pageBox != null ? pageBox : defaultBox != null ? defaultBox : "0 0 210 297");
            // Only width and height size the page, so 210 x 297 mm gives 595.3 x 841.9 points.
            PDPage pdPage = new PDPage(new PDRectangle(box[2] * MM, box[3] * MM));
            pdf.addPage(pdPage);
            // The transform below maps OFD (px, py) to PDF (MM·(px − x), MM·(y + h − py)). With
            // box 0 0 210 297, OFD (0, 0) lands at (0, 841.9) and OFD (210, 297) lands at (595.3,
            // 0).
            try (PDPageContentStream cs = new PDPageContentStream(pdf, pdPage)) {
                // 原点在左上角、y轴向下，单位毫米
                cs.transform(new Matrix(MM, 0, 0, -MM, -box[0] * MM, (box[1] + box[3]) * MM));
                // Templates are drawn first so that the page's own objects paint over them. An
                // unknown TemplateID is skipped.
                for (Element tpl : OfdReadUtil.elements(page, "Template")) {
                    String tplPath = templates.get(tpl.getAttribute("TemplateID"));
                    if (tplPath != null) {
                        draw(cs, OfdReadUtil.parse(files.get(tplPath)));
                    }
                }
                draw(cs, page);
            }
        }

        private void draw(PDPageContentStream cs, Element root) throws IOException {
            // Each element OfdReadUtil returns for "*" is a candidate. Only text objects, image
            // objects, and path objects that stroke or fill are drawn.
            for (Element obj : OfdReadUtil.elements(root, "*")) {
                String type = obj.getLocalName();
                // Stroke is on and Fill is off unless stated otherwise, so a path without either
                // attribute is outlined only.
                boolean stroke = !"false".equals(obj.getAttribute("Stroke"));
                boolean fill = "true".equals(obj.getAttribute("Fill"));
                if (!"TextObject".equals(type) && !"ImageObject".equals(type) && !("PathObject".equals(type) && (stroke || fill))) {
                    continue;
                }
                float[] boundary = numbers(obj.getAttribute("Boundary"));
                float[] ctm = numbers(obj.getAttribute("CTM"));
                // Saving and restoring the state keeps each object's transforms and colours from
                // leaking into the next object.
                cs.saveGraphicsState();
                cs.transform(Matrix.getTranslateInstance(boundary[0], boundary[1]));
                if (ctm.length == 6) {
                    cs.transform(new Matrix(ctm[0], ctm[1], ctm[2], ctm[3], ctm[4], ctm[5]));
                } else if ("ImageObject".equals(type)) {
                    // Without a CTM, the unit square the image is drawn into is stretched to the
                    // boundary's width and height.
                    cs.transform(Matrix.getScaleInstance(boundary[2], boundary[3]));
                }
                if ("TextObject".equals(type)) {
                    drawText(cs, obj);
                } else if ("ImageObject".equals(type)) {
                    PDImageXObject image = getImage(obj.getAttribute("ResourceID"));
                    if (image != null) {
                        // The page transform points y down, which would draw the picture upside
                        // down. This maps y to 1 − y inside the unit square.
                        cs.transform(new Matrix(1, 0, 0, -1, 0, 1));
                        cs.drawImage(image, 0, 0, 1, 1);
                    }
                } else {
                    String width = obj.getAttribute("LineWidth");
                    // The width is in millimetres; the 0.353 mm default is about 1 point (0.353 ×
                    // 2.835).
                    cs.setLineWidth(width.isEmpty() ? 0.353f : Float.parseFloat(width));
                    cs.setStrokingColor(getColor(obj, "StrokeColor"));
                    cs.setNonStrokingColor(getColor(obj, "FillColor"));
                    drawPath(cs, OfdReadUtil.text(obj, "AbbreviatedData"));
                    if (stroke && fill) {
                        cs.fillAndStroke();
                    } else if (fill) {
                        cs.fill();
                    } else {
                        cs.stroke();
                    }
                }
                cs.restoreGraphicsState();
            }
        }

        /**
         * TextCode X and Y carry over from the previous TextCode when absent. Each code point is
         * drawn on its own at the running x, which then advances by the matching DeltaX entry, or
         * by the glyph width when there is none.
         */
        private void drawText(PDPageContentStream cs, Element obj) throws IOException {
            PDFont font = getFont(obj.getAttribute("Font"));
            float size = Float.parseFloat(obj.getAttribute("Size"));
            cs.setNonStrokingColor(getColor(obj, "FillColor"));
            cs.beginText();
            cs.setFont(font, size);
            float x = 0;
            float y = 0;
            for (Element code : OfdReadUtil.elements(obj, "TextCode")) {
                x = code.hasAttribute("X") ? Float.parseFloat(code.getAttribute("X")) : x;
                y = code.hasAttribute("Y") ? Float.parseFloat(code.getAttribute("Y")) : y;
                List<Float> deltas = deltas(code.getAttribute("DeltaX"));
                String text = code.getTextContent();
                for (int offset = 0, i = 0; offset < text.length(); i++) {
                    String ch = new String(Character.toChars(text.codePointAt(offset)));
                    // Advances by one or two chars, so a character outside the BMP is drawn whole
                    // and uses one DeltaX entry.
                    offset += ch.length();
                    // Flips y back for the glyph, since under the y-down page transform text would
                    // be mirrored.
                    cs.setTextMatrix(new Matrix(1, 0, 0, -1, x, y));
                    float width = size;
                    try {
                        // Glyph widths are in thousandths of the font size: width 500 at size 3.5
                        // advances 1.75 mm. A character the font cannot show keeps width = size.
                        width = font.getStringWidth(ch) / 1000 * size;
                        cs.showText(ch);
                    } catch (IllegalArgumentException e) {
                        // 字体中没有该字符
                    }
                    x += i < deltas.size() ? deltas.get(i) : width;
                }
            }
            cs.endText();
        }

        /**
         * DeltaX中“g 次数 值”表示值重复多次
         */
        private List<Float> deltas(String deltaX) {
            List<Float> result = new ArrayList<>();
            // "g 3 1.5 2" expands to [1.5, 1.5, 1.5, 2]. An absent attribute reads as "" and gives
            // an empty list.
            String[] items = deltaX.trim().isEmpty() ? new String[0] : deltaX.trim().split("\\s+");
            for (int i = 0; i < items.length; i++) {
                if ("g".equals(items[i])) {
                    for (int n = Integer.parseInt(items[i + 1]); n > 0; n--) {
                        result.add(Float.parseFloat(items[i + 2]));
                    }
                    i += 2;
                } else {
                    result.add(Float.parseFloat(items[i]));
                }
            }
            return result;
        }

        /**
         * 路径缩略语法：S/M起点，L直线，Q二次曲线，B三次曲线，A圆弧（按直线连到终点），C闭合
         */
        private void drawPath(PDPageContentStream cs, String data) throws IOException {
            String[] items = data == null || data.trim().isEmpty() ? new String[0] : data.trim().split("\\s+");
            // The current point, needed as the start of a Q curve.
            float cx = 0;
            float cy = 0;
            for (int i = 0; i < items.length; ) {
                String op = items[i++];
                // C and any unknown token take no operands, so an unknown token is passed over on
                // its own.
                int count = "S".equals(op) || "M".equals(op) || "L".equals(op) ? 2 : "Q".equals(op) ? 4 : "B".equals(op) ? 6 : "A".equals(op) ? 7 : 0;
                float[] v = new float[count];
                for (int j = 0; j < count; j++) {
                    v[j] = Float.parseFloat(items[i++]);
                }
                switch (op) {
                    case "S":
                    case "M":
                        cs.moveTo(cx = v[0], cy = v[1]);
                        break;
                    case "L":
                        cs.lineTo(cx = v[0], cy = v[1]);
                        break;
                    case "A":
                        cs.lineTo(cx = v[5], cy = v[6]);
                        break;
                    case "Q":
                        // PDF has only cubic curves, so the quadratic is raised to a cubic with
                        // controls P0 + 2/3(Q − P0) and P2 + 2/3(Q − P2). From (0, 0), Q 3 3 6 0
                        // gives controls (2, 2) and (4, 2) and ends at (6, 0).
                        cs.curveTo(cx + 2 * (v[0] - cx) / 3, cy + 2 * (v[1] - cy) / 3,
                            v[2] + 2 * (v[0] - v[2]) / 3, v[3] + 2 * (v[1] - v[3]) / 3, cx = v[2], cy = v[3]);
                        break;
                    case "B":
                        cs.curveTo(v[0], v[1], v[2], v[3], cx = v[4], cy = v[5]);
                        break;
                    case "C":
                        cs.closePath();
                        break;
                    default:
                        break;
                }
            }
        }

        private Color getColor(Element obj, String name) {
            List<Element> colors = OfdReadUtil.elements(obj, name);
            // Value holds 0–255 components, and only the first matching child is read. "255 0 0"
            // is red, a single value like "128" is grey, and a missing element or any other count
            // gives black.
            float[] rgb = colors.isEmpty() ? new float[0] : numbers(colors.get(0).getAttribute("Value"));
            if (rgb.length >= 3) {
                return new Color(rgb[0] / 255, rgb[1] / 255, rgb[2] / 255);
            }
            return rgb.length == 1 ? new Color(rgb[0] / 255, rgb[0] / 255, rgb[0] / 255) : Color.BLACK;
        }

        /**
         * An embedded font is loaded as a Type0 font into this PDF. Without a file, or when
         * loading fails, the shared fallback is used: the system font if found, else Helvetica.
         * Helvetica cannot encode characters such as Chinese, and drawText skips those characters.
         */
        private PDFont getFont(String id) throws IOException {
            PDFont font = fonts.get(id);
            if (font == null) {
                String fontFile = res.get(id);
                if (fontFile != null) {
                    try {
                        font = PDType0Font.load(pdf, new ByteArrayInputStream(files.get(fontFile)));
                    } catch (IOException e) {
                        logger.info("ofd嵌入字体无法使用{}", fontFile);
                    }
                }
                if (font == null) {
                    if (defaultFont == null) {
                        File file = getSystemFont();
                        defaultFont = file != null ? PDType0Font.load(pdf, file) : new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                    }
                    font = defaultFont;
                }
                fonts.put(id, font);
            }
            return font;
        }

        /**
         * An ID without a resource file returns null, and draw skips the image. A file PDFBox
         * cannot read is logged once and then cached as null.
         */
        private PDImageXObject getImage(String id) {
            String file = res.get(id);
            if (file != null && !images.containsKey(id)) {
                try {
                    images.put(id, PDImageXObject.createFromByteArray(pdf, files.get(file), file));
                } catch (Exception e) {
                    logger.info("ofd图片无法读取{}", file);
                    images.put(id, null);
                }
            }
            return images.get(id);
        }
    }
}

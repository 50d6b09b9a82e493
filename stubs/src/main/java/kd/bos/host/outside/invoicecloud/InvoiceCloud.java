// Stand-in for the invoice cloud server that AwsFpyService and AwsRecognitionService call: token, aws_check (checks
// against the TaxBureau registry), pure_recognition and msg_oversea_invoice_recognition (read what the uploaded file
// carries: an XML invoice, an OFD's XML attachment or page text, a PDF's text). HTTP: POST /invoicecloud/<api>.
package kd.bos.host.outside.invoicecloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.host.Host;
import kd.bos.host.outside.taxchannel.TaxBureau;

public final class InvoiceCloud {

    private static final int TOKEN_SECONDS = 7200;
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();

    /** Answer key -> the labels a file's text or an invoice XML gives it under. */
    private static final String[][] FIELDS = {{"invoiceCode", "发票代码", "invoiceCode"},
            {"invoiceNo", "发票号码", "invoiceNo", "InvoiceNumber", "EIid"}, {"invoiceDate", "开票日期", "invoiceDate", "IssueTime"},
            {"amount", "合计金额", "amount", "TotalAmWithoutTax"}, {"taxAmount", "合计税额", "taxAmount", "TotalTaxAm"},
            {"totalAmount", "价税合计", "totalAmount", "TotalTax-includedAmount"}, {"checkCode", "校验码", "checkCode"},
            {"salerName", "销售方名称", "salerName", "SellerName"}, {"salerTaxNo", "销售方纳税人识别号", "salerTaxNo", "SellerIdNum"},
            {"buyerName", "购买方名称", "buyerName", "BuyerName"}, {"buyerTaxNo", "购买方纳税人识别号", "buyerTaxNo", "BuyerIdNum"},
            {"invoiceType", "发票类型", "invoiceType"}};
    private static final String[][] ITEM_FIELDS = {{"goodsName", "ItemName"}, {"specModel", "SpecMod"}, {"unit", "MeaUnits"},
            {"num", "Quantity"}, {"unitPrice", "UnPrice"}, {"detailAmount", "Amount"}, {"taxRate", "TaxRate"},
            {"taxAmount", "ComTaxAm"}};

    private InvoiceCloud() {
    }

    public static void register() {
        Host.route("/invoicecloud/token", ex -> Host.sendJson(ex, 200, token(Host.jsonBody(ex))));
        Host.route("/invoicecloud/aws_check", ex -> Host.sendJson(ex, 200, authorized(ex) ? check(Host.jsonBody(ex)) : expired()));
        Host.route("/invoicecloud/pure_recognition", ex -> Host.sendJson(ex, 200, authorized(ex) ? recognise(ex, false) : expired()));
        Host.route("/invoicecloud/msg_oversea_invoice_recognition",
                ex -> Host.sendJson(ex, 200, authorized(ex) ? recognise(ex, true) : expired()));
    }

    private static JSONObject token(JSONObject req) {
        String secret = TaxBureau.clientSecret(req.getString("client_id"));
        if (secret == null || !secret.equals(req.getString("client_secret"))) {
            return result("1001", "client_id或client_secret错误", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        data.put("expires_in", TOKEN_SECONDS);
        return result("0000", "成功", data);
    }

    private static boolean authorized(HttpExchange ex) {
        Long expiry = TOKENS.get(String.valueOf(Host.params(ex).get("token")));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static JSONObject expired() {
        return result("1300", "access_token无效或已过期", null);
    }

    private static JSONObject check(JSONObject req) {
        JSONObject invoice = TaxBureau.invoice(req.getString("invoiceCode"), req.getString("invoiceNo"));
        String reason = invoice == null ? "发票不存在" : TaxBureau.compare(invoice, req.getString("invoiceDate"),
                req.getBigDecimal("invoiceMoney"), req.getString("checkCode"));
        if (reason != null) {
            return result(invoice == null ? "1004" : "1006", reason, null);
        }
        invoice.put("amount", invoice.remove("invoiceAmount"));
        invoice.put("taxAmount", invoice.remove("totalTaxAmount"));
        invoice.put("checkStatus", "1");
        return result("0000", "查验成功", invoice);
    }

    private static JSONObject recognise(HttpExchange ex, boolean oversea) throws IOException {
        Object[] file = Host.multipart(ex).get("file");
        JSONObject invoice = read(file == null ? null : (byte[]) file[1]);
        if (invoice == null || invoice.getString("invoiceNo") == null) {
            return result("1101", "未识别到发票信息", null);
        }
        if (!oversea) {
            JSONObject data = new JSONObject();
            data.put("recoginitionData", new JSONArray(java.util.Collections.singletonList(invoice)));
            return result("0000", "识别成功", data);
        }
        JSONObject header = new JSONObject();
        JSONObject detail = new JSONObject();
        JSONArray items = (JSONArray) invoice.remove("items");
        invoice.remove("invoiceType");
        header.put("basic", invoice);
        detail.put("detailOfGoodsOrServices", items == null ? new JSONArray() : items);
        JSONObject tax = new JSONObject();
        tax.put("taxCategory", "VAT");
        tax.put("netTaxableAmount", invoice.get("amount"));
        tax.put("tax", invoice.get("taxAmount"));
        detail.put("detailOfTaxSummary", new JSONArray(java.util.Collections.singletonList(tax)));
        JSONObject one = new JSONObject();
        one.put("header", header);
        one.put("detail", detail);
        return result("0000", "识别成功", new JSONArray(java.util.Collections.singletonList(one)));
    }

    /** What the file carries: a PDF's text, an OFD's XML invoice attachment or page text, an XML invoice; else null. */
    private static JSONObject read(byte[] file) {
        if (file == null) {
            return null;
        }
        try {
            String head = new String(file, 0, Math.min(file.length, 8), StandardCharsets.ISO_8859_1);
            if (head.startsWith("%PDF")) {
                try (PDDocument pdf = Loader.loadPDF(file)) {
                    return fromText(new PDFTextStripper().getText(pdf));
                }
            }
            if (head.startsWith("PK")) {
                StringBuilder text = new StringBuilder();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                        if (xml.contains("EInvoice")) {
                            return fromXml(xml);
                        }
                        if (entry.getName().endsWith("Content.xml")) {
                            NodeList codes = parse(xml).getElementsByTagNameNS("*", "TextCode");
                            for (int i = 0; i < codes.getLength(); i++) {
                                text.append(codes.item(i).getTextContent()).append('\n');
                            }
                        }
                    }
                }
                return fromText(text.toString());
            }
            return head.trim().startsWith("<") ? fromXml(new String(file, StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject fromText(String text) {
        JSONObject invoice = new JSONObject();
        for (String[] field : FIELDS) {
            for (int i = 1; i < field.length && !invoice.containsKey(field[0]); i++) {
                Matcher m = Pattern.compile(Pattern.quote(field[i]) + "[ \\t]*[:：][ \\t]*(\\S+)").matcher(text);
                if (m.find()) {
                    invoice.put(field[0], m.group(1));
                }
            }
        }
        if (!invoice.containsKey("invoiceType")) {
            invoice.put("invoiceType", text.contains("专用发票") ? "27" : "26");
        }
        return invoice.containsKey("invoiceNo") ? invoice : null;
    }

    private static JSONObject fromXml(String xml) throws Exception {
        JSONObject values = new JSONObject();
        JSONArray items = new JSONArray();
        collect(parse(xml), values, items);
        JSONObject invoice = new JSONObject();
        for (String[] field : FIELDS) {
            for (int i = 1; i < field.length && !invoice.containsKey(field[0]); i++) {
                if (values.containsKey(field[i])) {
                    invoice.put(field[0], values.get(field[i]));
                }
            }
        }
        invoice.put("invoiceType", xml.contains("专用发票") ? "27" : "26");
        invoice.put("items", items);
        return invoice;
    }

    /** Leaf values by element name (the first of a name wins); an element holding an ItemName is an item. */
    private static void collect(Element parent, JSONObject values, JSONArray items) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if (element.getElementsByTagNameNS("*", "ItemName").getLength() > 0
                    && element.getElementsByTagNameNS("*", "ItemName").item(0).getParentNode() == element) {
                JSONObject item = new JSONObject();
                for (String[] field : ITEM_FIELDS) {
                    NodeList list = element.getElementsByTagNameNS("*", field[1]);
                    if (list.getLength() > 0) {
                        item.put(field[0], list.item(0).getTextContent().trim());
                    }
                }
                items.add(item);
            } else if (element.getElementsByTagNameNS("*", "*").getLength() > 0) {
                collect(element, values, items);
            } else {
                values.putIfAbsent(element.getLocalName(), element.getTextContent().trim());
            }
        }
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    private static JSONObject result(String errcode, String description, Object data) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        result.put("data", data);
        return result;
    }
}

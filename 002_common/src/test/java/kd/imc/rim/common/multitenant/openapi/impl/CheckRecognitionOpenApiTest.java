/*
 * Drives the invoice-assistant OpenAPI over real HTTP: each test posts an envelope of org number,
 * user number, service, method and raw JSON param to the host's fpzs service route, then checks
 * the reply's inner data and the rows left in the Store. Recognition tests first put a generated
 * OFD, PDF, PNG or XLSX file into the attachment file service and pass only its URL. One host and
 * one Store serve the whole class, so rows saved by one test stay visible to the others.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.utils.HttpUtil;

/**
 * Check-and-save and recognise-check-save through FpzsOpenApiController on the host, with the invoice cloud
 * replacement answering from the registry (stubs data/tax-bureau.json).
 */
public class CheckRecognitionOpenApiTest {

    /** Starts the host with the shipped settings, the invoice cloud pointed at this host's port. */
    @BeforeAll
    public static void start() throws Exception {
        Store.clear();
        String settings = "src/main/resources/data/rim-settings.json";
        // Tries the module-relative path first and falls back to the 002_common/ prefix when run
        // from the repository root.
        Host.start(0, Files.exists(Paths.get(settings)) ? settings : "002_common/" + settings);
        // Loaded only after start because the configuration value needs Host.baseUrl(); it adds a
        // rim_aws_fpy_url row that points the invoice cloud at the host's own /invoicecloud route.
        Store.load(JSON.parseObject("{\"invsm_param_configuration\":[{\"id\":510001,\"config_type\":\"rim_aws_fpy\","
                + "\"config_key\":\"rim_aws_fpy_url\",\"config_value\":\"" + Host.baseUrl() + "/invoicecloud\"}]}"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    static JSONObject call(String service, String method, String param) throws Exception {
        return call("RIM_ORG_01", service, method, param);
    }

    /**
     * Concatenates the body: param goes in unquoted and must already be JSON text, and orgNumber
     * and service are quoted without escaping. Callers read the reply's data object, which holds
     * the service's own errcode and description.
     */
    static JSONObject call(String orgNumber, String service, String method, String param) throws Exception {
        String body = "{\"reqOrgNumber\":\"" + orgNumber + "\",\"reqUerNumber\":\"rimadmin\",\"reqService\":\"" + service
                + "\",\"reqMethod\":\"" + method + "\",\"reqParam\":" + param + "}";
        return JSON.parseObject(HttpUtil.doPostJson(Host.baseUrl() + "/kapi/v2/rim/multitenant/fpzs/service", null, null, body));
    }

    /**
     * Matches invoice_no exactly in one entity table of the Store, so a test also sees rows that
     * an earlier test saved under the same number.
     */
    static List<Map<String, Object>> rows(String entity, String invoiceNo) {
        return Store.query(entity, new QFilter("invoice_no", "=", invoiceNo).toArray());
    }

    /**
     * Stores the bytes under /rim/test/<fileName> and posts the URL the upload answers, with an
     * empty method and org RIM_ORG_02.
     */
    static JSONObject recognise(String fileName, byte[] content) throws Exception {
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, "/rim/test/" + fileName,
                new ByteArrayInputStream(content)));
        return call("RIM_ORG_02", "RecognitionCheckRemoteApiImpl", "", "{\"fileUrl\":\"" + url + "\",\"fileName\":\"" + fileName
                + "\",\"pageId\":\"page1\",\"source\":\"api\",\"businessParam\":{},\"customParam\":{}}").getJSONObject("data");
    }

    @Test
    void checkInvoiceAndSaveSavesTheRegistryInvoice() throws Exception {
        // Same code and number as the Excel test's 08765401 row, checked here with 1000.00, an
        // amount that lets the check pass; busiParams.resource is expected back on the saved
        // rim_inv_special row.
        JSONObject result = call("SimplyCheckServiceOpenApiImpl", "checkInvoiceAndSave", "{\"checkParam\":{\"invoiceCode\":"
                + "\"1100224130\",\"invoiceNo\":\"08765401\",\"invoiceType\":4,\"invoiceDate\":\"2026-11-05\",\"invoiceMoney\":1000.00},"
                + "\"orgId\":100001,\"busiParams\":{\"resource\":\"api\"}}").getJSONObject("data");
        assertEquals("0000", result.getString("errcode"));
        assertEquals(Long.valueOf(rows("rim_invoice", "08765401").get(0).get("id").toString()),
                result.getJSONObject("data").getLong("mainId"));
        Map<String, Object> special = rows("rim_inv_special", "08765401").get(0);
        assertEquals(2, ((List<?>) special.get("items")).size());
        assertEquals("api", special.get("resource"));
    }

    @Test
    void checkInvoiceAndSaveAnswersTheCheckErrorForAWrongAmount() throws Exception {
        // Type 26 with an empty invoiceCode and a 20-digit number; with 300.00 the check is
        // expected to fail on the amount, and nothing may be saved.
        JSONObject result = call("SimplyCheckServiceOpenApiImpl", "checkInvoiceAndSave", "{\"checkParam\":{\"invoiceCode\":\"\","
                + "\"invoiceNo\":\"26112000000300000002\",\"invoiceType\":26,\"invoiceDate\":\"2026-12-01\",\"invoiceMoney\":300.00},"
                + "\"orgId\":100002}").getJSONObject("data");
        assertEquals("1006", result.getString("errcode"));
        assertEquals("查验失败金额不一致", result.getString("description"));
        assertTrue(rows("rim_invoice", "26112000000300000002").isEmpty());
    }

    @Test
    void recognitionCheckSavesAnOfdInvoice() throws Exception {
        // The XML holds only the number, label, amounts, one item and issue time: 5000.00 at rate
        // 0.13 gives 650.00 tax, so the total is 5650.00.
        String xml = "<EInvoice><Header><EIid>26112000000300000001</EIid><LabelName>增值税专用发票</LabelName></Header>"
                + "<BasicInformation><TotalAmWithoutTax>5000.00</TotalAmWithoutTax><TotalTax-includedAmount>5650.00"
                + "</TotalTax-includedAmount></BasicInformation><IssuItemInformation><ItemName>*机械设备*空气压缩机</ItemName>"
                + "<Amount>5000.00</Amount><TaxRate>0.13</TaxRate></IssuItemInformation><IssueTime>2026-11-25</IssueTime></EInvoice>";
        JSONObject result = recognise("inv.ofd", ofd(xml));
        assertEquals("0000", result.getString("errcode"));
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        assertEquals(27L, invoice.getLongValue("invoiceType"));
        // The XML has no seller element, so this name has to come from the service side, not from
        // the file.
        assertEquals("上海设备制造有限公司", invoice.getString("salerName"));
        // Items land on the rim_inv_electric row, with goods_name taken from the XML's ItemName.
        List<?> items = (List<?>) rows("rim_inv_electric", "26112000000300000001").get(0).get("items");
        assertEquals("*机械设备*空气压缩机", ((Map<?, ?>) items.get(0)).get("goods_name"));
    }

    @Test
    void recognitionCheckSavesAPdfInvoiceAndRefusesAPicture() throws Exception {
        JSONObject result = recognise("inv.pdf", pdf("invoiceType: 1", "invoiceCode: 044001900111", "invoiceNo: 12345678",
                "invoiceDate: 2026-11-20", "amount: 200.00", "checkCode: 12345678901234567890"));
        assertEquals("0000", result.getString("errcode"));
        assertEquals("12345678", result.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        assertEquals(1, rows("rim_invoice", "12345678").size());
        // recognise's param carries no orgId; 100002 is the id of RIM_ORG_02, the org in its
        // envelope.
        assertEquals(100002L, ((Number) rows("rim_invoice", "12345678").get(0).get("org")).longValue());
        assertEquals("1101", recognise("scan.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 0}).getString("errcode"));
    }

    @Test
    void recognitionCheckSavesTheXbrlVoucherOfAnOfdWithoutTheCloud() throws Exception {
        // The attachment is an XBRL instance rather than an EInvoice, with just a number, an issue
        // time and a 318.00 total; it is expected back as type 26.
        String xbrl = "<xbrl xmlns=\"http://www.xbrl.org/2003/instance\"><InvoiceNumber>26112000000300000002</InvoiceNumber>"
                + "<IssueTime>2026-12-01</IssueTime><TotalTax-includedAmount>318.00</TotalTax-includedAmount></xbrl>";
        JSONObject result = recognise("voucher.ofd", ofd(xbrl));
        assertEquals("0000", result.getString("errcode"));
        assertEquals(26L, result.getJSONArray("data").getJSONObject(0).getLongValue("invoiceType"));
        assertEquals(1, rows("rim_inv_electric", "26112000000300000002").size());
    }

    @Test
    void recognitionCheckSavesTheValidRowsOfAnExcel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Row 0 is the header row (code, number, date, amount, total, type, check code). Below
            // it come a valid ordinary e-invoice, the 08765401 invoice at 999.00 against the
            // 1000.00 that passes the first test, and an electronic special invoice with no code.
            String[][] cells = {{"发票代码", "发票号码", "开票日期", "金额", "价税合计", "发票票种", "校验码"},
                    {"044001900111", "12345678", "2026-11-20", "200.00", "212.00", "增值税电子普通发票", "567890"},
                    {"1100224130", "08765401", "2026-11-05", "999.00", "1129.00", "增值税专用发票", ""},
                    {"", "26442000000200000006", "2026-11-25", "100.00", "113.00", "电子发票（增值税专用发票）", ""}};
            XSSFSheet sheet = workbook.createSheet("发票基础信息");
            // Every cell is written as a string, so dates and amounts reach the reader as text.
            for (int r = 0; r < cells.length; r++) {
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            workbook.write(out);
        }
        JSONObject result = recognise("invoices.xlsx", out.toByteArray());
        // Passing rows are answered in data and failing ones in failData; here data[0] is the
        // 12345678 row and the amount-mismatch entry is the 999.00 row.
        assertEquals("12345678", result.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        assertEquals("查验失败金额不一致", result.getJSONArray("failData").getJSONObject(0).getString("description"));
        assertEquals(100002L, ((Number) rows("rim_invoice", "26442000000200000006").get(0).get("org")).longValue());
    }

    /** An OFD with one page and the invoice XML as its attachment. */
    public static byte[] ofd(String invoiceXml) throws Exception {
        String ns = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";
        // Document.xml resolves its Page and Attachments paths against Doc_0, and Attachments.xml
        // resolves its FileLoc against Doc_0/Attachs, which is why the entries carry those
        // prefixes.
        String[][] files = {{"OFD.xml", "<ofd:OFD" + ns + "><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>"},
                {"Doc_0/Document.xml", "<ofd:Document" + ns + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 210 140</ofd:PhysicalBox>"
                        + "</ofd:PageArea></ofd:CommonData><ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages>"
                        + "<ofd:Attachments>Attachs/Attachments.xml</ofd:Attachments></ofd:Document>"},
                {"Doc_0/Attachs/Attachments.xml", "<ofd:Attachments" + ns + "><ofd:Attachment ID=\"5\" Name=\"invoice\" Format=\"xml\">"
                        + "<ofd:FileLoc>invoice.xml</ofd:FileLoc></ofd:Attachment></ofd:Attachments>"},
                {"Doc_0/Attachs/invoice.xml", invoiceXml},
                {"Doc_0/Pages/Page_0/Content.xml", "<ofd:Page" + ns + "><ofd:Content><ofd:Layer ID=\"2\"><ofd:TextObject ID=\"3\" "
                        + "Boundary=\"10 10 190 10\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"5\">Invoice</ofd:TextCode></ofd:TextObject>"
                        + "</ofd:Layer></ofd:Content></ofd:Page>"}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entries go in array order; closing the ZipOutputStream before toByteArray writes the
        // central directory, without which the archive cannot be read.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] file : files) {
                zip.putNextEntry(new ZipEntry(file[0]));
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    static byte[] pdf(String... lines) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                // Helvetica from the standard 14 fonts encodes only WinAnsi characters, so every
                // line must be plain Latin text or showText throws.
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                // The first baseline sits at (50, 700) in points, and the leading of 14 moves each
                // newLine 14 points down.
                cs.newLineAtOffset(50, 700);
                cs.setLeading(14);
                for (String line : lines) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}

/*
 * Drives the invoice forms end to end against an in-process host. Forms are opened and fed events
 * through FormHost, the open-API endpoint is called over HTTP, and Store rows are read and changed
 * directly. One host, started once for the class, serves every test, so rows a test changes in
 * Store stay changed for later tests; several tests therefore set invoice flags first or put them
 * back afterwards. Responses carry the page's model, controls and opened forms, plus a last object
 * whose messages and confirms the asserts read.
 */
package kd.imc.rim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

class FormsTest {

    /**
     * Open-API path shared by the service calls; the body names serviceName and method, and both
     * pushMsg and changeTaxperiod go through it.
     */
    private static final String SEND = "/kapi/v2/rim/mservice/fpzs/send";

    @BeforeAll
    static void start() throws Exception {
        // The config rows below are pointed at the port returned here rather than at a fixed one.
        // The two files seed the settings rows and the invoice rows that the tests use.
        int port = Host.start(0, "../002_common/src/main/resources/data/rim-settings.json", "src/test/resources/data/forms-invoices.json");
        // the tax channels and the invoice cloud are this host's replacements
        for (String entity : new String[]{"rim_config", "invsm_param_configuration"}) {
            for (java.util.Map<String, Object> row : Store.query(entity, new kd.bos.orm.query.QFilter[0])) {
                String value = String.valueOf(row.get("config_value"));
                // Only values on port 8090 are rewritten, each becoming the same URL on the
                // returned port; every other setting keeps its value.
                if (value.startsWith("http://127.0.0.1:8090")) {
                    set(entity, row.get("id"), "config_value", value.replace(":8090", ":" + port));
                }
            }
        }
    }

    /**
     * Loads, changes and saves one row so that forms opened later see the new value; tests use it
     * to put invoices or config into a given state.
     */
    private static void set(String entity, Object id, String field, Object value) {
        kd.bos.dataentity.entity.DynamicObject row = Store.get(entity, id);
        row.set(field, value);
        Store.save(row);
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /**
     * Every open must succeed: a response carrying an error fails the test here instead of in a
     * later, less clear assert.
     */
    private static JSONObject open(String json) {
        JSONObject page = FormHost.open(JSON.parseObject(json));
        assertNull(page.get("error"));
        return page;
    }

    /**
     * Adds the page id so the event reaches the page opened earlier; as with open, an error fails
     * the test at once.
     */
    private static JSONObject event(JSONObject page, String json) {
        JSONObject req = JSON.parseObject(json);
        req.put("pageId", page.getString("pageId"));
        JSONObject res = FormHost.event(req);
        assertNull(res.get("error"));
        return res;
    }

    /**
     * Posts to the running host's base URL and parses the JSON body. The HTTP status is not
     * checked, so callers assert on status and errorCode inside the body.
     */
    private static JSONObject post(String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(Host.baseUrl() + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Mobile home page for user 200002, the starting point of the basket, push, scan and upload
     * tests.
     */
    private static JSONObject mobile() {
        return open("{\"formId\":\"rim_fpzs_mobile_home\",\"customParams\":{\"rim_user\":200002}}");
    }

    /**
     * Builds one attachArray entry by pasting the values in unescaped, so names and URLs passed
     * here must not contain quotes.
     */
    private static String attach(long category, String type, String url, String name) {
        return "{\"attachCategory\":" + category + ",\"fileType\":\"" + type + "\",\"localUrl\":\"" + url + "\",\"attachName\":\"" + name + "\"}";
    }

    private static JSONArray rows(JSONObject page) {
        return page.getJSONObject("model").getJSONObject("entries").getJSONArray("entryentity");
    }

    private static JSONObject controls(JSONObject page) {
        return page.getJSONObject("controls");
    }

    /**
     * Opens the attachment viewer with the given attachments in the order passed.
     */
    private static JSONObject viewAttach(String... attachs) {
        return open("{\"formId\":\"rim_fpzs_view_attach\",\"customParams\":{\"attachArray\":["
                + String.join(",", attachs) + "]}}");
    }

    @Test
    void viewAttachFillsRowsShowsSlideshowAndPreviewsClickedRow() {
        // Category 1001 attachments share row 0, which the slideshow pages through. Here one such
        // attachment plus two others give three rows and a one-item slideshow starting at index 0.
        JSONObject page = viewAttach(attach(1001, "2", "/rim/a/list1.png", "清单"), attach(9, "1", "/rim/a/contract.pdf", "合同"),
                attach(9, "2", "/rim/a/photo.jpg", "照片"));
        assertEquals(3, rows(page).size());
        assertEquals("清单", rows(page).getJSONObject(0).getString("attach_name"));
        JSONObject show = controls(page).getJSONObject("customcontrolap").getJSONObject("data");
        assertEquals(1, show.getJSONArray("list").size());
        assertEquals(0, show.getIntValue("currentIndex"));
        // Row 2 is photo.jpg; clicking it switches the viewer to image preview with that file
        // first in the list.
        JSONObject clicked = event(page, "{\"type\":\"rowClick\",\"key\":\"entryentity\",\"row\":2}");
        JSONObject preview = controls(clicked).getJSONObject("customcontrolap").getJSONObject("data");
        assertEquals("showImage", preview.getString("displayFlag"));
        assertTrue(preview.getJSONArray("list").getJSONObject(0).getString("previewUrl").endsWith("photo.jpg"));
        assertEquals("viewinvoice", preview.getString("scene"));
    }

    @Test
    void slideshowIndexEventRewritesRowZero() {
        // Two category 1001 attachments collapse into one row and turn on the slideshow buttons.
        JSONObject page = viewAttach(attach(1001, "2", "/rim/a/l1.png", "清单1"), attach(1001, "2", "/rim/a/l2.png", "清单2"));
        assertEquals(1, rows(page).size());
        assertTrue(controls(page).getJSONObject("customcontrolap").getJSONObject("data").getBooleanValue("showBtn"));
        // imageIndex 1 selects the second slideshow item, and row 0 takes over its name and URL.
        JSONObject moved = event(page, "{\"type\":\"custom\",\"eventName\":\"imageIndex\",\"eventArgs\":\"1\"}");
        assertEquals("清单2", rows(moved).getJSONObject(0).getString("attach_name"));
        assertEquals("/rim/a/l2.png", rows(moved).getJSONObject(0).getString("attach_url"));
    }

    @Test
    void mobileBackClosesAtOnceWithEmptyBasket() {
        // With nothing in the basket, back closes the page without asking.
        assertTrue(event(mobile(), "{\"type\":\"click\",\"key\":\"back\"}").getBooleanValue("closed"));
    }

    @Test
    void mobileBasketAddsAndDeletesWithBadgesAndTotalAndBackAsksFirst() {
        JSONObject page = mobile();
        // The click opens the imageap_handwork child. The closed event with this returnData is how
        // that child's result reaches the page: invoices maps invoice id to amount, and attachs
        // lists attachment ids.
        event(page, "{\"type\":\"click\",\"key\":\"imageap_handwork\"}");
        JSONObject added = event(page, "{\"type\":\"closed\",\"actionId\":\"imageap_handwork\","
                + "\"returnData\":{\"invoices\":{\"7001\":1130,\"7002\":2260.5},\"attachs\":[31]}}");
        // The total is the sum of the amounts, 1130 + 2260.5 = 3,390.50, shown with thousands
        // separators and two decimals; the badges count 2 invoices and 1 attachment.
        assertEquals("合计:3,390.50", controls(added).getJSONObject("label_amount").getString("text"));
        assertEquals("2", controls(added).getJSONObject("select_invoice").getJSONObject("badge").getString("badgeText"));
        assertEquals("1", controls(added).getJSONObject("select_attach").getJSONObject("badge").getString("badgeText"));

        event(page, "{\"type\":\"click\",\"key\":\"select_invoice\"}");
        // The invoice list's closed result names the invoices taken out. Removing 7001 at 1130
        // leaves 3,390.50 − 1130 = 2,260.50 and one invoice.
        JSONObject deleted = event(page, "{\"type\":\"closed\",\"actionId\":\"select_invoice\",\"returnData\":{\"invoices\":{\"7001\":1130}}}");
        assertEquals("合计:2,260.50", controls(deleted).getJSONObject("label_amount").getString("text"));
        assertEquals("1", controls(deleted).getJSONObject("select_invoice").getJSONObject("badge").getString("badgeText"));

        // With a non-empty basket, back raises a confirm with callBackId back instead of closing.
        // No keeps the page open; Yes after a second back closes it.
        JSONObject asked = event(page, "{\"type\":\"click\",\"key\":\"back\"}");
        assertFalse(asked.getBooleanValue("closed"));
        assertEquals("back", asked.getJSONObject("last").getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertFalse(event(page, "{\"type\":\"confirm\",\"callBackId\":\"back\",\"result\":\"No\"}").getBooleanValue("closed"));
        event(page, "{\"type\":\"click\",\"key\":\"back\"}");
        assertTrue(event(page, "{\"type\":\"confirm\",\"callBackId\":\"back\",\"result\":\"Yes\"}").getBooleanValue("closed"));
    }

    @Test
    void pushPcHandsTheBasketToPushMsgOnce() throws Exception {
        JSONObject page = mobile();
        // Pushing an empty basket only gives a tip.
        JSONObject tip = event(page, "{\"type\":\"click\",\"key\":\"push_pc\"}");
        assertEquals("tip", tip.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"));
        event(page, "{\"type\":\"click\",\"key\":\"imageap_mail\"}");
        event(page, "{\"type\":\"closed\",\"actionId\":\"imageap_mail\",\"returnData\":{\"invoices\":{\"7002\":2260}}}");
        // Pushing a filled basket empties it on the page, and the invoices become available to
        // pushMsg under the page id as linkKey.
        JSONObject pushed = event(page, "{\"type\":\"click\",\"key\":\"push_pc\"}");
        assertEquals("合计:0.00", controls(pushed).getJSONObject("label_amount").getString("text"));
        String req = "{\"serviceName\":\"RimMessageService\",\"method\":\"pushMsg\",\"data\":{\"linkKey\":\"" + page.getString("pageId") + "\"}}";
        // The first pushMsg call returns the pushed invoices, here 7002 at 2260. The second call
        // still reports status true but has no data, so the basket is handed over only once.
        JSONObject first = post(SEND, req);
        assertTrue(first.getBooleanValue("status"));
        assertEquals(2260, first.getJSONObject("data").getJSONObject("invoices").getIntValue("7002"));
        JSONObject second = post(SEND, req);
        assertTrue(second.getBooleanValue("status"));
        assertNull(second.get("data"));
    }

    @Test
    void scannedQrCodeIsCheckedSavedAndAddedToTheBasket() {
        JSONObject page = mobile();
        // A scanned text that is not an invoice QR code gives a tip.
        JSONObject bad = event(page, "{\"type\":\"custom\",\"eventName\":\"scanQRCode\",\"eventArgs\":\"https://example.invalid/x\"}");
        assertEquals("tip", bad.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"));
        JSONObject scanned = event(page, "{\"type\":\"custom\",\"eventName\":\"scanQRCode\","
                + "\"eventArgs\":\"01,10,044001900111,12345678,200.00,20261120,12345678901234567890,ABCD\"}");
        // The third assertEquals argument prints the whole last object when the kind is not
        // success, which shows why the check or save failed.
        assertEquals("success", scanned.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"),
                scanned.getJSONObject("last").toJSONString());
        assertEquals("合计:212.00", controls(scanned).getJSONObject("label_amount").getString("text"));
    }

    @Test
    void pcAssistantOpensPersonAndCompanyFolder() {
        // The PC assistant page takes both user and org. The person folder passes the user on with
        // isPerson 1; the company folder passes the org.
        JSONObject page = open("{\"formId\":\"rim_fpzs_main\",\"customParams\":{\"rim_user\":200002,\"orgId\":100002}}");
        JSONObject person = event(page, "{\"type\":\"click\",\"key\":\"operate_person_invoice\"}").getJSONArray("forms").getJSONObject(0);
        assertEquals("rim_fpzs_company_invoice", person.getString("formId"));
        assertEquals("个人票夹", person.getString("caption"));
        assertEquals("1", person.getJSONObject("customParams").getString("isPerson"));
        assertEquals(200002, person.getJSONObject("customParams").getIntValue("rim_user"));
        // After the person click, the company folder is the second entry in forms, and its
        // closeCallBack is set to the folder's form id.
        JSONObject company = event(page, "{\"type\":\"click\",\"key\":\"operate_company_invoice\"}").getJSONArray("forms").getJSONObject(1);
        assertEquals("企业票夹", company.getString("caption"));
        assertEquals(100002, company.getJSONObject("customParams").getIntValue("orgId"));
        assertEquals("rim_fpzs_company_invoice", company.getString("closeCallBack"));
    }

    /**
     * Opens the invoice query list in deduction mode for invoice type 27 over invoices 7001 to
     * 7004, with the given ids selected.
     */
    private static JSONObject list(String selected) {
        return open("{\"formId\":\"rim_invoice_query\",\"rows\":[7001,7002,7003,7004],"
                + "\"selectedRows\":" + selected + ",\"customParams\":{\"querytype\":\"deduction\",\"invoicetype\":\"27\"}}");
    }

    /**
     * Joins authenticate_flag of 7001, 7002 and 7003 in that order; for example, "331" means 3, 3
     * and 1.
     */
    private static String flags() {
        StringBuilder flags = new StringBuilder();
        for (Object id : new Object[]{7001L, 7002L, 7003L}) {
            flags.append(Store.get("rim_invoice", id).getString("authenticate_flag"));
        }
        return flags.toString();
    }

    /**
     * Builds the edit form's return from the invoices the list passed to it. Each invoice becomes
     * a camel-case entry with isselect 1, and the header asks for deduction purpose 1 and mode 1
     * for type 27.
     */
    private static JSONObject editFormReturn(JSONObject shown) {
        JSONArray invoices = new JSONArray();
        for (Object o : shown.getJSONObject("customParams").getJSONArray("invoices")) {
            JSONObject inv = (JSONObject) o;
            JSONObject sel = new JSONObject();
            sel.put("id", inv.get("id"));
            sel.put("serialNo", inv.get("serial_no"));
            sel.put("buyerTaxNo", inv.get("buyer_tax_no"));
            sel.put("orgId", inv.get("org"));
            sel.put("invoiceCode", inv.get("invoice_code"));
            sel.put("invoiceNo", inv.get("invoice_no"));
            sel.put("invoiceType", inv.get("invoice_type"));
            sel.put("isselect", "1");
            invoices.add(sel);
        }
        JSONObject ret = JSON.parseObject("{\"queryType\":\"deduction\",\"deductionPurpose\":\"1\",\"deductibleMode\":\"1\",\"invoiceType\":27}");
        ret.put("invoices", invoices);
        return ret;
    }

    @Test
    void deductSelectsTwoInvoicesThroughTheEditFormAndCancelsWithTheConfirm() {
        JSONObject page = list("[7001,7002]");
        // Selecting first opens rim_deduct_edit and only marks invoices once the closed event
        // brings back its return.
        JSONObject shown = event(page, "{\"type\":\"itemClick\",\"key\":\"toolbarap\",\"itemKey\":\"deduction_select\"}").getJSONArray("forms").getJSONObject(0);
        assertEquals("rim_deduct_edit", shown.getString("formId"));
        JSONObject closed = JSON.parseObject("{\"type\":\"closed\",\"actionId\":\"deduction_select\"}");
        closed.put("returnData", editFormReturn(shown));
        JSONObject selected = event(page, closed.toJSONString());
        assertEquals("success", selected.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"), selected.toJSONString());
        // After the select, 7001 and 7002 read 3 and 7003, which was not selected, reads 1.
        assertEquals("331", flags());

        // the tax bureau has them selected now; the list shows them as selected
        set("rim_invoice", 7001L, "authenticate_flag", "1");
        set("rim_invoice", 7002L, "authenticate_flag", "1");
        page = list("[7001,7002]");
        // Unselect asks first, and the confirm's text carries the count of selected rows, 2.
        JSONObject confirm = event(page, "{\"type\":\"itemClick\",\"key\":\"toolbarap\",\"itemKey\":\"deduction_unselect\"}");
        assertTrue(confirm.getJSONObject("last").getJSONArray("confirms").getJSONObject(0).getString("detail").contains("2份"));
        // Answering OK submits the cancellation, shows success and refreshes the list; the store
        // then reads 331, the same as after the select.
        JSONObject cancelled = event(page, "{\"type\":\"confirm\",\"callBackId\":\"deduction_unselect\",\"result\":\"OK\"}");
        assertEquals("success", cancelled.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"));
        assertEquals(1, controls(cancelled).getJSONObject("billlistap").getIntValue("refresh"));
        assertEquals("331", flags());
    }

    @Test
    void deductSubmitsBothTheSelectionAndTheCancellationOfOneTaxNumber() {
        set("rim_invoice", 7001L, "authenticate_flag", "0");
        set("rim_invoice", 7002L, "authenticate_flag", "1");
        JSONObject page = list("[7001]");
        JSONObject shown = event(page, "{\"type\":\"itemClick\",\"key\":\"toolbarap\",\"itemKey\":\"deduction_select\"}").getJSONArray("forms").getJSONObject(0);
        JSONObject ret = editFormReturn(shown);
        // A copy of 7001's entry becomes 7002's with isselect 0, so one return asks to select one
        // invoice and cancel another under the same buyer tax number.
        JSONObject cancel = (JSONObject) ret.getJSONArray("invoices").getJSONObject(0).clone();
        cancel.put("id", 7002L);
        cancel.put("serialNo", "FORMS0002");
        cancel.put("invoiceNo", "26442000000100000002");
        cancel.put("isselect", "0");
        ret.getJSONArray("invoices").add(cancel);
        JSONObject closed = JSON.parseObject("{\"type\":\"closed\",\"actionId\":\"deduction_select\"}");
        closed.put("returnData", ret);
        JSONObject submitted = event(page, closed.toJSONString());
        assertEquals("success", submitted.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"), submitted.toJSONString());
        // Both come out at 3. The flags are then reset to 0 so that later tests start from the
        // same state.
        assertEquals("33", flags().substring(0, 2));
        set("rim_invoice", 7001L, "authenticate_flag", "0");
        set("rim_invoice", 7002L, "authenticate_flag", "0");
    }

    @Test
    void withSyncSelectOnTheSelectionGoesThroughLoginSelect() {
        // Turns on open_select_syn for this test only. The finally block sets it back to 0 even
        // when an assert fails, because every test shares the config row.
        Object configId = Store.query("rim_config", new kd.bos.orm.query.QFilter("config_key", "=", "open_select_syn").toArray()).get(0).get("id");
        set("rim_config", configId, "config_value", "1");
        try {
            JSONObject page = list("[7004]");
            JSONObject shown = event(page, "{\"type\":\"itemClick\",\"key\":\"toolbarap\",\"itemKey\":\"deduction_select\"}").getJSONArray("forms").getJSONObject(0);
            JSONObject closed = JSON.parseObject("{\"type\":\"closed\",\"actionId\":\"deduction_select\"}");
            closed.put("returnData", editFormReturn(shown));
            JSONObject selected = event(page, closed.toJSONString());
            // The message counts one success, the page cache holds no deduct_tax_no afterwards,
            // and 7004 reads 3, as on the other select path.
            assertTrue(selected.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("message").contains("成功1条"));
            assertNull(selected.getJSONObject("pageCache").get("deduct_tax_no"));
            assertEquals("3", Store.get("rim_invoice", 7004L).getString("authenticate_flag"));
        } finally {
            set("rim_config", configId, "config_value", "0");
        }
    }

    @Test
    void deductSelectRefusesAnAlreadySelectedInvoice() {
        set("rim_invoice", 7003L, "authenticate_flag", "1");
        // Selecting an invoice at flag 1 opens no edit form, and the message names the invoice by
        // its number.
        JSONObject page = event(list("[7003]"), "{\"type\":\"itemClick\",\"key\":\"toolbarap\",\"itemKey\":\"deduction_select\"}");
        assertTrue(page.getJSONArray("forms").isEmpty());
        assertTrue(page.getJSONArray("messages").getJSONObject(0).toJSONString().contains("26442000000100000004"));
    }

    @Test
    void changeTaxperiodThroughOpenApi() throws Exception {
        // Every call shares this prefix and differs only in taxPeriod and status.
        String req = "{\"serviceName\":\"RimMessageService\",\"method\":\"changeTaxperiod\",\"data\":{\"taxNo\":\"91110108MA01RIM001\",\"orgId\":100001,";
        // Period 202610 with status 1 succeeds, and the returned skssq starts with that period.
        JSONObject ok = post(SEND, req + "\"taxPeriod\":\"202610\",\"status\":\"1\"}}");
        assertTrue(ok.getBooleanValue("status"), ok.toJSONString());
        assertTrue(ok.getJSONObject("data").getString("skssq").startsWith("202610"));
        // A period with a dash, a missing status and status 3 each give errorCode 2002. A tax
        // number with no channel gives 3202.
        JSONObject badPeriod = post(SEND, req + "\"taxPeriod\":\"2026-10\",\"status\":\"1\"}}");
        assertEquals("2002", badPeriod.getString("errorCode"));
        assertFalse(badPeriod.getBooleanValue("status"));
        assertEquals("2002", post(SEND, req + "\"taxPeriod\":\"202610\"}}").getString("errorCode"));
        assertEquals("2002", post(SEND, req + "\"taxPeriod\":\"202610\",\"status\":\"3\"}}").getString("errorCode"));
        JSONObject noChannel = post(SEND, "{\"serviceName\":\"RimMessageService\",\"method\":\"changeTaxperiod\",\"data\":{\"taxNo\":\"9100X\",\"taxPeriod\":\"202610\"}}");
        assertEquals("3202", noChannel.getString("errorCode"));
    }

    /**
     * Uploads the bytes to the attachment file service and tells the mobile page about them
     * through cameraUpload. It then polls every 200 ms, at most 50 times (about 10 s), until the
     * last object carries messages. The result is the final poll, which can still lack messages if
     * the time runs out.
     */
    private static JSONObject upload(String name, byte[] file) throws InterruptedException {
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/rim/forms/" + name,
                new java.io.ByteArrayInputStream(file)));
        JSONObject page = mobile();
        event(page, "{\"type\":\"custom\",\"eventName\":\"cameraUpload\",\"eventArgs\":{\"flex\":\"imageap_upload\","
                + "\"files\":[{\"url\":\"" + url + "\",\"name\":\"" + name + "\"}]}}");
        JSONObject polled = null;
        for (int i = 0; i < 50 && (polled == null || polled.getJSONObject("last").get("messages") == null); i++) {
            Thread.sleep(200);
            polled = event(page, "{\"type\":\"custom\",\"eventName\":\"poll\",\"eventArgs\":\"imageap_upload\"}");
        }
        return polled;
    }

    @Test
    void unreadableUploadIsReportedByThePollWithItsCause() throws Exception {
        // Three bytes are not a readable image, so the poll reports a plain message whose detail
        // starts with the file name and a colon.
        JSONObject message = upload("blank.jpg", new byte[]{1, 2, 3}).getJSONObject("last").getJSONArray("messages").getJSONObject(0);
        assertEquals("message", message.getString("kind"));
        assertTrue(message.getString("detail").startsWith("blank.jpg:"));
    }

    @Test
    void mobileUploadOfPdfInvoiceIsRecognisedCheckedSavedAndShownByThePoll() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage p = new PDPage();
            doc.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                cs.newLineAtOffset(50, 700);
                for (String line : new String[]{"invoiceType: 4", "invoiceCode: 1100224130", "invoiceNo: 08765401", "invoiceDate: 2026-11-05",
                        "amount: 1000.00", "taxAmount: 130.00", "totalAmount: 1130.00", "buyerTaxNo: 91110108MA01RIM001"}) {
                    cs.showText(line);
                    cs.newLineAtOffset(0, -16);
                }
                cs.endText();
            }
            doc.save(pdf);
        }
        // The total of 1,130.00 matches the PDF's totalAmount (1000.00 + 130.00), and exactly one
        // rim_invoice row has that invoice number.
        JSONObject polled = upload("inv.pdf", pdf.toByteArray());
        assertEquals("success", polled.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("kind"),
                polled.getJSONObject("last").toJSONString());
        assertEquals("合计:1,130.00", controls(polled).getJSONObject("label_amount").getString("text"));
        assertEquals(1, Store.query("rim_invoice", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("invoice_no", "=", "08765401")}).size());
    }

    @Test
    void invoicesOfFilesRecognisedTogetherAreAllSelected() throws Exception {
        JSONObject page = mobile();
        String pageId = page.getString("pageId");
        // Sixteen threads wait on one latch and then add one invoice each to the same page's cache
        // at the same time. The poll must see all 16 and the total 1 + 2 + … + 16 = 136.00, so no
        // concurrent add may be lost.
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> tasks = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            JSONArray invoices = JSON.parseArray("[{\"mainId\":\"" + (8100 + i) + "\",\"totalAmount\":" + i + "}]");
            tasks.add(new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                // Each thread passes the page's custom params and a one-invoice list with mainId
                // 8100+i and totalAmount i.
                FpzsMainService.cacheInvoiceList(pageId, FpzsMainService.getCustomParam(pageId), invoices, null);
            }));
        }
        // All threads are started before the latch is released, so their cache writes overlap; the
        // joins wait for every thread before the poll.
        tasks.forEach(Thread::start);
        start.countDown();
        for (Thread task : tasks) {
            task.join();
        }
        JSONObject polled = event(page, "{\"type\":\"custom\",\"eventName\":\"poll\",\"eventArgs\":\"imageap_upload\"}");
        assertEquals("16", controls(polled).getJSONObject("select_invoice").getJSONObject("badge").getString("badgeText"));
        assertEquals("合计:136.00", controls(polled).getJSONObject("label_amount").getString("text"));
    }
}

/*
 * Calls the invoice-assistant OpenAPI over HTTP on a host started once for the class. Each request
 * is one JSON envelope that names a service class, a method and a parameter; the tests check the
 * reply's errorCode or data and the rows the call leaves in the store. The host loads the rim
 * settings and fpzs-openapi.json, and setup adds a parameter row that points rim_aws_fpy_url at
 * the host's own /invoicecloud path, so calls to that service are answered in process. The store
 * is shared by all tests with no reset between them. "0000" marks success, and an unknown method
 * gives "0001".
 */
package kd.imc.rim.common.multitenant.openapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The invoice-assistant OpenAPI through the host: one call per service of FpzsOpenApiController, its errors,
 * and the mended routes.
 */
class FpzsOpenApiControllerTest {

    @BeforeAll
    static void start() throws Exception {
        Store.clear();
        // Both data files go through file, so the test runs from either the module or the
        // repository root.
        Host.start(0, file("src/main/resources/data/rim-settings.json"), file("src/test/resources/data/fpzs-openapi.json"));
        // The URL is built from Host.baseUrl, so it is known only after Host.start has returned.
        Store.load(JSON.parseObject("{\"invsm_param_configuration\":[{\"id\":510001,\"config_type\":\"rim_aws_fpy\","
                + "\"config_key\":\"rim_aws_fpy_url\",\"config_value\":\"" + Host.baseUrl() + "/invoicecloud\"}]}"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /**
     * Keeps the path if it exists relative to the working directory, otherwise adds the module
     * prefix.
     */
    static String file(String path) {
        return Files.exists(Paths.get(path)) ? path : "002_common/" + path;
    }

    /**
     * The org and user numbers are the same on every call. param may be any JSON value or null and
     * goes into reqParam unchanged.
     */
    static JSONObject call(String service, String method, Object param) throws Exception {
        JSONObject body = new JSONObject();
        body.put("reqOrgNumber", "RIM_ORG_01");
        body.put("reqUerNumber", "rimadmin");
        body.put("reqService", service);
        body.put("reqMethod", method);
        body.put("reqParam", param);
        HttpRequest request = HttpRequest.newBuilder(URI.create(Host.baseUrl() + "/kapi/v2/rim/multitenant/fpzs/service"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build();
        // A new client is made per call, and a reply body that is not a JSON object would make
        // parseObject throw.
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Matches one field by equality and returns every matching row, possibly none.
     */
    static List<Map<String, Object>> rows(String entity, String field, Object value) {
        return Store.query(entity, new QFilter(field, "=", value).toArray());
    }

    @Test
    void attachQuery() throws Exception {
        JSONArray data = call("AttachQueryServiceOpenApiImpl", "getAttachsMapByInvoiceSerialNo", json("{\"serialNo\":\"SN0001\"}")).getJSONArray("data");
        assertEquals("AT0001", data.getJSONObject(0).getString("attachNo"));
        assertEquals(1001L, data.getJSONObject(0).getLongValue("attachCategory"));
        // A bare string where an object is expected returns "0003".
        assertEquals("0003", call("AttachQueryServiceOpenApiImpl", "getAttachsMapByInvoiceSerialNo", "SN0001").getString("errorCode"));
    }

    @Test
    void expenseRelation() throws Exception {
        JSONObject data = call("ExpenseRelationServiceOpenApiImpl", "queryExpenseMessage", json("{\"expenseId\":\"EXP001\",\"resurce\":\"1\","
                + "\"entityId\":\"er_dailyreimbursebill\",\"serialList\":[\"SN0001\",\"SN0002\"],\"param\":{\"relevanceExpenseId\":\"REQ001\"}}")).getJSONObject("data");
        // Of the two serial numbers sent, only SN0002 is reported as repeated.
        assertEquals(List.of("SN0002"), data.getJSONArray("repeatSerialNos"));
        assertEquals("BX-0001", data.getString("expenseNum"));
        assertEquals("BX-0002", call("ExpenseRelationServiceOpenApiImpl", "queryExpenseNumByExpenseId", json("{\"expenseId\":\"EXP002\"}")).get("data"));
        // An array where an object is expected returns "0003".
        assertEquals("0003", call("ExpenseRelationServiceOpenApiImpl", "queryExpenseNumByExpenseId", new JSONArray()).getString("errorCode"));
    }

    @Test
    void fpzsInvoiceCollect() throws Exception {
        String s = "FpzsInvoiceCollectServiceOpenApiImpl";
        // The invoice is found by type, code and number, and its data keeps snake_case field names
        // such as serial_no.
        assertEquals("SN0001", call(s, "queryMainInvoice", json("{\"invoiceType\":4,\"invoiceCode\":\"3200191130\",\"invoiceNo\":\"01234567\"}"))
                .getJSONObject("data").getString("serial_no"));
        assertEquals(Boolean.FALSE, call(s, "exsitAttachExpenseRelation", json("{\"serialNo\":\"SN0004\"}")).get("data"));
        assertEquals("Y", call(s, "queryAirInvoice", json("{\"serialNo\":\"SN0004\"}")).getJSONObject("data").getJSONArray("items").getJSONObject(0).get("seat_grade"));
        // The before and after records differ only in remark, so n, which is equal in both, is
        // left out of modify_fields.
        call(s, "insertModifyHisInfo", json("{\"beforeInvoiceInfo\":{\"remark\":\"a\",\"n\":1},\"afterInvoiceInfo\":{\"remark\":\"b\",\"n\":1},\"finalSerialNo\":\"SN0004\"}"));
        assertEquals("remark", rows("rim_invoice_modify_his", "serial_no", "SN0004").get(0).get("modify_fields"));
        // The invoice is a JSON string inside the parameter object, so its quotes are escaped
        // twice.
        String url = call(s, "createImage", json("{\"invoice\":\"{\\\"serialNo\\\":\\\"SN0004\\\",\\\"invoiceNo\\\":\\\"24119000000000000009\\\"}\"}"))
                .getJSONObject("data").getString("snapshotUrl");
        byte[] image = FileServiceFactory.getAttachmentFileService().getInputStream(url).readAllBytes();
        // A JPEG file starts with the bytes FF D8, so this checks the snapshot is a JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{image[0], image[1]});
        // getFileBySerial returns the same URL as imageUrl, so createImage stored it on the file
        // row.
        assertEquals(url, call(s, "getFileBySerial", json("{\"serialNo\":\"SN0004\"}")).getJSONObject("data").getString("imageUrl"));
        // An empty invoice object returns "2001".
        assertEquals("2001", call(s, "createImage", json("{\"invoice\":\"{}\"}")).getString("errorCode"));
    }

    @Test
    void fpzsPlugin() throws Exception {
        String s = "FpzsPluginOpenApiImpl";
        // The unknown SNX is dropped, not returned as null, so two ids come back for three serial
        // numbers.
        assertEquals(List.of(300001, 300003), call(s, "getMainIdBySerialNo", json("{\"serialNos\":[\"SN0001\",\"SN0003\",\"SNX\"]}")).get("data"));
        JSONObject ids = call(s, "getBillInvoiceIdAndAttachId", json("{\"billId\":\"EXP001\",\"entityId\":\"er_dailyreimbursebill\",\"resource\":\"1\"}")).getJSONObject("data");
        assertEquals(List.of(310001, 310002), ids.get("attachIds"));
        // getFpzsConfig takes no parameter and returns Base64 of a UTF-8 JSON object.
        String config = new String(Base64.getDecoder().decode(call(s, "getFpzsConfig", null).getString("data")), StandardCharsets.UTF_8);
        assertEquals("1", json(config).get("tax_file_auto_sign"));
        // The reply's data is an array of saved invoice ids, and the first is read back.
        long id = call(s, "dealWxPushInvoiceData", json("{\"invoiceData\":[{\"invoiceType\":\"26\",\"invoiceNo\":\"24110000000000000777\","
                + "\"totalAmount\":50.00}],\"fids\":[\"/rim/wx/777.pdf\"],\"businessParam\":{\"org_id\":1}}")).getJSONArray("data").getLongValue(0);
        Map<String, Object> saved = rows("rim_invoice", "id", id).get(0);
        // businessParam carries org_id 1, yet the saved org is 100001, so the org is not copied
        // from that value.
        assertEquals(100001L, saved.get("org"));
        // The pushed file path becomes the pdf_url of the new invoice's file row, found by its
        // generated serial number.
        assertEquals("/rim/wx/777.pdf", rows("rim_invoice_file", "serial_no", saved.get("serial_no")).get(0).get("pdf_url"));
        // Invoice type "999" returns "0003".
        assertEquals("0003", call(s, "dealWxPushInvoiceData", json("{\"invoiceData\":[{\"invoiceType\":\"999\"}]}")).getString("errorCode"));
        // rim_user from customParam is stored on the new attach row, and the returned attachId is
        // then used to load it back.
        JSONArray attach = call(s, "afterCloseAttachUpload", json("{\"uploadUrls\":[{\"url\":\"/rim/up/a.pdf\",\"name\":\"a.pdf\"}],"
                + "\"customParam\":{\"rim_user\":200002},\"serialNo\":\"SN0004\"}")).getJSONArray("data");
        assertEquals(200002L, rows("rim_attach", "id", attach.getJSONObject(0).getLong("attachId")).get(0).get("rim_user"));
        assertEquals("/rim/up/a.pdf", call(s, "loadAttachById", json("{\"attachId\":" + attach.getJSONObject(0).getString("attachId") + "}"))
                .getJSONObject("data").get("attach_url"));
    }

    @Test
    void fpzsServiceSaveAndDelete() throws Exception {
        String s = "FpzsServiceOpenApiImpl";
        // Saving links SN0004 to bill EXP005, and the org number RIM_ORG_01 is turned into org id
        // 100001 on the expense row.
        JSONObject save = call(s, "save", json("{\"billId\":\"EXP005\",\"billNo\":\"BX-0005\",\"entityId\":\"er_dailyreimbursebill\",\"resource\":\"1\","
                + "\"orgNumber\":\"RIM_ORG_01\",\"serialNos\":[\"SN0004\"],\"botpBillList\":[{\"billId\":\"REQ001\",\"entityId\":\"er_applybill\"}],"
                + "\"attachData\":[{\"attachNo\":\"AT0009\",\"attachName\":\"b.png\",\"attachUrl\":\"/rim/b.png\",\"fileType\":\"2\"}]}"));
        assertEquals("0000", save.getString("errorCode"));
        assertEquals("BX-0005", rows("rim_expense_relation", "serial_no", "SN0004").get(0).get("expense_num"));
        // A linked invoice gets expense_status "2".
        assertEquals("2", rows("rim_invoice", "serial_no", "SN0004").get(0).get("expense_status"));
        assertEquals(100001L, rows("rim_expense", "expense_id", "EXP005").get(0).get("org"));
        // An unknown serial number returns "2002".
        assertEquals("2002", call(s, "save", json("{\"billId\":\"EXP005\",\"serialNos\":[\"SN9999\"]}")).getString("errorCode"));
        // Deleting the bill sets the invoice back to expense_status "1" and removes its attachment
        // relations.
        assertEquals("0000", call(s, "delete", json("{\"billId\":\"EXP005\",\"entityId\":\"er_dailyreimbursebill\",\"resource\":\"1\"}")).getString("errorCode"));
        assertEquals("1", rows("rim_invoice", "serial_no", "SN0004").get(0).get("expense_status"));
        assertTrue(rows("rim_attach_relation", "expense_id", "EXP005").isEmpty());
        // A parameter without billId returns "2001".
        assertEquals("2001", call(s, "delete", json("{}")).getString("errorCode"));
    }

    @Test
    void fpzsServiceMendedRoutes() throws Exception {
        String s = "FpzsServiceOpenApiImpl";
        // SN0100 is loaded here so that one of the two deletions can succeed.
        Store.load(json("{\"rim_invoice\":[{\"serial_no\":\"SN0100\",\"invoice_type\":4,\"invoice_no\":\"100\"}]}"));
        // deleteInvoice takes a bare array of serial numbers and reports successes and failures in
        // separate lists.
        JSONObject deleted = call(s, "deleteInvoice", JSON.parseArray("[\"SN0100\",\"SN0002\"]")).getJSONObject("data");
        assertEquals(List.of("SN0100"), deleted.get("success"));
        assertEquals(List.of("SN0002"), deleted.get("fail"));
        assertEquals("张三", call(s, "query", json("{\"param\":[\"SN0003\"],\"resource\":\"1\",\"orgType\":\"4\"}"))
                .getJSONArray("data").getJSONObject(0).get("passengerName"));
        assertEquals("PZ-9", call(s, "dapVoucherWriteBack", json("{\"data\":[{\"billId\":\"EXP002\",\"voucherNo\":\"PZ-9\"}]}"))
                .getJSONArray("data").getJSONObject(0).get("voucherNo"));
        // The apply returns a batch number, which the next three calls pass back.
        String batchNo = call(s, "outInvoiceApply", json("{\"orgId\":100001,\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-31\"}"))
                .getJSONObject("data").getString("batchNo");
        assertEquals("6", call(s, "outInvoiceDownloadResult", json("{\"batchNo\":\"" + batchNo + "\"}")).getJSONObject("data").get("govStatus"));
        // The first stop succeeds; stopping the same batch again returns "2002".
        assertEquals("0000", call(s, "stopInvoiceDownload", json("{\"batchNo\":\"" + batchNo + "\"}")).getString("errorCode"));
        assertEquals("2002", call(s, "stopInvoiceDownload", json("{\"batchNo\":\"" + batchNo + "\"}")).getString("errorCode"));
    }

    @Test
    void fpzsServiceQueries() throws Exception {
        String s = "FpzsServiceOpenApiImpl";
        // signInvoice takes a bare array of serial numbers and sets original_state to "1".
        call(s, "signInvoice", JSON.parseArray("[\"SN0003\"]"));
        assertEquals("1", rows("rim_invoice", "serial_no", "SN0003").get(0).get("original_state"));
        assertEquals("/rim/rim_tenant/invoice/SN0003.ofd", call(s, "queryFile", JSON.parseArray("[\"SN0003\"]"))
                .getJSONArray("data").getJSONObject(0).get("ofdUrl"));
        // eventCode stores the parameter and returns a code.
        String code = call(s, "eventCode", json("{\"billId\":\"EXP001\"}")).getString("data");
        assertEquals("{\"billId\":\"EXP001\"}", call(s, "getFpzsPushData", code).get("data"));
        // The stored data can be fetched once; a second fetch with the same code gets null.
        assertEquals(null, call(s, "getFpzsPushData", code).get("data"));
        assertEquals("FM0001", call(s, "queryCover", json("{\"billId\":\"EXP001\",\"resource\":\"1\"}")).getJSONArray("data").getJSONObject(0).get("coverNo"));
        // An unknown cover number returns "2002".
        assertEquals("2002", call(s, "queryCover", json("{\"coverNo\":\"FM9\"}")).getString("errorCode"));
        assertEquals(2, call(s, "queryInvoiceAndFile", json("{\"billId\":\"EXP001\",\"resource\":\"1\"}")).getJSONObject("data").getJSONArray("invoiceData").size());
        // The edit writes remark to rim_inv_special, while invoice_no on rim_invoice keeps its old
        // value.
        call(s, "editInvoice", json("{\"serialNo\":\"SN0001\",\"invoiceData\":{\"remark\":\"更正\",\"invoiceNo\":\"x\"}}"));
        assertEquals("更正", rows("rim_inv_special", "serial_no", "SN0001").get(0).get("remark"));
        assertEquals("01234567", rows("rim_invoice", "serial_no", "SN0001").get(0).get("invoice_no"));
        // The amount 10.00 returns "1006"; in invoiceCollect the same invoice at 1000.00 passes.
        assertEquals("1006", call(s, "check", json("{\"invoiceCode\":\"1100224130\",\"invoiceNo\":\"08765401\",\"invoiceType\":4,"
                + "\"invoiceDate\":\"2026-11-05\",\"invoiceAmount\":10.00}")).getString("errorCode"));
        // A parameter with only fileType returns "2001".
        assertEquals("2001", call(s, "recognitionCheck", json("{\"fileType\":\"1\"}")).getString("errorCode"));
        assertEquals("0001", call(s, "nothing", json("{}")).getString("errorCode"));
    }

    @Test
    void viewInvoice() throws Exception {
        String s = "FpzsViewInvoiceServiceOpenApiImpl";
        // Both ofdUrl and pdfUrl are accepted as the path to look up.
        assertEquals(Boolean.TRUE, call(s, "existInvoiceUrl", json("{\"ofdUrl\":\"/rim/rim_tenant/invoice/SN0003.ofd\"}")).get("data"));
        assertEquals(Boolean.FALSE, call(s, "existInvoiceUrl", json("{\"pdfUrl\":\"/none.pdf\"}")).get("data"));
        // data is JSON array text, not an array, so it is parsed a second time.
        String text = call(s, "getInvoiceDynamicObject", json("{\"entity\":\"rim_invoice\",\"serialNo\":\"SN0001\",\"selectProperties\":\"invoice_no\"}")).getString("data");
        assertEquals("01234567", JSON.parseArray(text).getJSONObject(0).get("invoice_no"));
    }

    @Test
    void input() throws Exception {
        String s = "InputOpenApiServiceImpl";
        // The invoices sit two levels deep, under data.data.
        JSONArray invoices = call(s, "queryInvoiceByExpenseId", "EXP001").getJSONObject("data").getJSONArray("data");
        assertEquals(2, invoices.size());
        assertEquals("B20240301", invoices.getJSONObject(0).getJSONArray("expenseInfo").getJSONObject(0).get("batch"));
        JSONObject archive = call(s, "queryByArchive", json("{\"coverNo\":\"FM0001\"}")).getJSONObject("data").getJSONObject("data");
        assertEquals("BX-0001", archive.getJSONObject("expenseInfo").get("expenseNum"));
        // The key is the invoice code followed directly by the number: "3200191130" plus
        // "01234567".
        assertEquals("{\"320019113001234567\":\"SN0001\"}", call(s, "queryInvoiceSerialNo",
                JSON.parseArray("[{\"invoiceCode\":\"3200191130\",\"invoiceNo\":\"01234567\"}]")).getJSONObject("data").toJSONString());
        // the request reaches RecognitionCheckAPIService and answers its own error
        assertEquals("2001", call(s, "invoiceRecognitionCheck", json("{\"orgId\":100001}")).getJSONObject("data").get("errorCode"));
    }

    @Test
    void invoiceCollect() throws Exception {
        String s = "InvoiceCollectServiceOpenApiImpl";
        // %s takes the amount, so the same invoice is checked once at 1000.00 and once at 999.00.
        String check = "{\"invoiceCode\":\"1100224130\",\"invoiceNo\":\"08765401\",\"invoiceType\":4,\"date\":\"2026-11-05\",\"invoiceAmount\":%s}";
        assertEquals("0000", call(s, "checkInvoice", json(String.format(check, "1000.00"))).getJSONObject("data").get("errcode"));
        assertEquals("1006", call(s, "checkInvoice", json(String.format(check, "999.00"))).getJSONObject("data").get("errcode"));
        JSONObject saved = call(s, "checkAndSaveInvoice", json("{\"invoiceData\":{\"invoiceCode\":\"1100224130\",\"invoiceNo\":\"08765401\","
                + "\"invoiceType\":4,\"invoiceDate\":\"2026-11-05\",\"invoiceAmount\":1000.00},\"unChangedFlag\":false}")).getJSONObject("data");
        assertEquals("0000", saved.get("errcode"));
        // After the save exactly one row carries that invoice number.
        assertEquals(1, rows("rim_invoice", "invoice_no", "08765401").size());
        // an unchanged invoice already in the pool comes back as it is, without a check
        assertEquals("SN0002", call(s, "checkAndSaveInvoice", json("{\"invoiceData\":{\"invoiceCode\":\"3200191130\",\"invoiceNo\":\"01234568\"},"
                + "\"unChangedFlag\":true}")).getJSONObject("data").getJSONObject("data").get("serialNo"));
    }

    @Test
    void attachList() throws Exception {
        String s = "RimAttachListServiceOpenApiImpl";
        // data is JSON array text and is parsed again; the filter holds the entity, part of the
        // attachment name and the user id.
        JSONArray list = JSON.parseArray(call(s, "queryFpzsAttachList", json("{\"entity\":\"rim_attach\",\"attach_name\":\"清单\",\"rim_user\":200001}")).getString("data"));
        assertEquals(310001L, list.getJSONObject(0).getLongValue("id"));
        // Deleting attachment 310001 returns "9999".
        assertEquals("9999", call(s, "deleteAttach", json("{\"primaryKeyValue\":310001}")).getString("errorCode"));
        // Loads a fresh attachment with one relation, so the delete below has something to remove.
        Store.load(json("{\"rim_attach\":[{\"id\":390001,\"attach_no\":\"AT9\"}],\"rim_attach_relation\":[{\"attach_id\":390001,\"serial_no\":\"SN0002\"}]}"));
        assertEquals("0000", call(s, "deleteAttach", json("{\"primaryKeyValue\":390001}")).getString("errorCode"));
        // The relation row goes together with the attachment.
        assertTrue(rows("rim_attach_relation", "attach_id", 390001L).isEmpty());
    }

    @Test
    void invoiceList() throws Exception {
        String s = "RimInvoiceListServiceOpenApiImpl";
        // The search text finds invoice 300003 first.
        JSONArray list = JSON.parseArray(call(s, "queryFpzsInvoiceList", json("{\"entity\":\"rim_invoice\",\"search_text\":\"铁路\"}")).getString("data"));
        assertEquals(300003L, list.getJSONObject(0).getLongValue("id"));
        assertEquals("0000", call(s, "deleteRelation", json("{\"primaryKeyValue\":300003}")).getString("errorCode"));
        // deleteRelation keeps the invoice row and leaves collect_user_entry as an empty list.
        assertEquals(List.of(), rows("rim_invoice", "id", 300003L).get(0).get("collect_user_entry"));
        // An id with no invoice returns "9999".
        assertEquals("9999", call(s, "deleteRelation", json("{\"primaryKeyValue\":1}")).getString("errorCode"));
    }

    @Test
    void snapshot() throws Exception {
        String s = "SnapshotServiceOpenApiImpl";
        // The reply nests a second data object that holds the new ofdUrl.
        JSONObject result = call(s, "updateInvoiceFile", json("{\"fileHash\":\"9b1f0c8e3d2a4f5b6c7d8e9f0a1b2c3d\",\"serialNo\":\"SN0002\"}")).getJSONObject("data");
        assertEquals("/rim/rim_tenant/download/new.ofd", result.getJSONObject("data").get("ofdUrl"));
        // An unmatched hash returns errcode "2002" inside data, not at the top level.
        assertEquals("2002", call(s, "updateInvoiceFile", json("{\"fileHash\":\"none\",\"serialNo\":\"SN0002\"}")).getJSONObject("data").get("errcode"));
    }

    @Test
    void verify() throws Exception {
        String s = "VerifyRemoteApiImpl";
        JSONArray verify = call(s, "verifyByMainIds", json("{\"customParam\":{\"orgId\":100001,\"billId\":\"EXP002\"},\"invoiceIds\":[300002],"
                + "\"uncheckInvoiceIds\":[]}")).getJSONArray("data");
        // Invoice 300002 gets two messages in this fixed order.
        assertEquals(List.of("发票未查验", "发票抬头为个人"), verify.getJSONObject(0).get("verifyResult"));
        JSONArray seq = call(s, "verifySequenceNo", json("{\"dataJson\":{\"data\":[{\"invoiceCode\":\"1\",\"invoiceNo\":\"08\"},"
                + "{\"invoiceCode\":\"1\",\"invoiceNo\":\"07\"},{\"invoiceCode\":\"1\",\"invoiceNo\":\"10\"}]}}")).getJSONObject("data").getJSONArray("data");
        // Of the numbers 08, 07 and 10 under one code, 08 is flagged "1" because 07 sits next to
        // it; 10 is two past 08 and gets no flag.
        assertEquals("1", seq.getJSONObject(0).get("sequenceFlag"));
        assertEquals(null, seq.getJSONObject(2).get("sequenceFlag"));
        assertEquals("AT0001", call(s, "queryAttachBySerialNos", json("{\"serialList\":[\"SN0001\"]}")).getJSONObject("data")
                .getJSONArray("SN0001").getJSONObject(0).get("attachNo"));
        // Train-ticket fields such as trainNum and deductionFlag come back flat in data.
        JSONObject train = call(s, "queryInvoiceDynamicObjectByMainIds", json("{\"mainIds\":[300003]}")).getJSONObject("data");
        assertEquals("C2001", train.get("trainNum"));
        assertEquals("1", train.get("deductionFlag"));
        // An unknown id is answered in the top-level message field.
        assertEquals("该发票已删除", call(s, "queryInvoiceDynamicObjectByMainIds", json("{\"mainIds\":[1]}")).get("message"));
    }
}

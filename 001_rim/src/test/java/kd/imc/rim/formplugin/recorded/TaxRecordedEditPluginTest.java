/*
 * Opens the tax-recorded time dialog through FormHost, with invoice rows in customParams, and
 * drives btnok through setValue and click events. Store is cleared and reseeded before each test,
 * so every test starts from the same two rim_invoice rows and their type rows.
 */
package kd.imc.rim.formplugin.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax-recorded time dialog as the platform opens it: defaults from the first invoice, the checks on btnok,
 * and the update of rim_invoice and the type entity.
 */
class TaxRecordedEditPluginTest {

    /**
     * Invoice 1 carries a recorded time and an account date; invoice 2 carries neither. The dialog
     * defaults come from invoice 1, while invoice 2's date, 2024-03-02, is the later one that the
     * too-early check uses.
     */
    private static final String INVOICES = "[{\"id\":1,\"invoice_code\":\"044001\",\"invoice_no\":\"0001\",\"invoice_date\":\"2024-03-01\","
            + "\"tax_recorded_time\":\"2024-03-05 10:00:00\",\"account_date\":\"2024-03-05\"},"
            + "{\"id\":2,\"invoice_code\":\"044001\",\"invoice_no\":\"0002\",\"invoice_date\":\"2024-03-02\"}]";

    @BeforeEach
    void load() {
        Store.clear();
        // Each rim_invoice row has a type row with the same serial_no: S1 in rim_inv_ordinary and
        // S2 in rim_inv_electric, which the tests read back.
        Store.load(JSON.parseObject("{\"rim_invoice\":[{\"id\":1,\"serial_no\":\"S1\",\"invoice_type\":1},"
                + "{\"id\":2,\"serial_no\":\"S2\",\"invoice_type\":26}],"
                + "\"rim_inv_ordinary\":[{\"id\":11,\"serial_no\":\"S1\"}],\"rim_inv_electric\":[{\"id\":12,\"serial_no\":\"S2\"}]}"));
    }

    private static JSONObject open(String customParams) {
        // Unlike the list tests, there is no error check here, because the 0001 test expects the
        // open itself to answer and close.
        return FormHost.open(JSON.parseObject("{\"formId\":\"rim_tax_recorded_edit\",\"customParams\":" + customParams + "}"));
    }

    private static JSONObject event(String pageId, String event) {
        JSONObject body = JSON.parseObject(event);
        body.put("pageId", pageId);
        return FormHost.event(body);
    }

    @Test
    void updateTimeSavesTheNewTimeOnEveryInvoice() throws Exception {
        JSONObject page = open("{\"update_type\":\"update_time\",\"invoices\":" + INVOICES + "}");
        JSONObject fields = page.getJSONObject("model").getJSONObject("fields");
        // The time default is invoice 1's tax_recorded_time. The period 2024-03-01 00:00:00 is
        // both that invoice's date and the first day of its account month, so this test cannot
        // tell the two sources apart. The purpose field stays hidden for update_time.
        assertEquals("2024-03-05 10:00:00", fields.getString("tax_recorded_time"));
        assertEquals("2024-03-01 00:00:00", fields.getString("tax_recorded_period"));
        assertFalse(page.getJSONObject("controls").getJSONObject("tax_recorded_purpose").getBooleanValue("visible"));

        String pageId = page.getString("pageId");
        // A date without a time is saved as midnight, which is what the asserts compare against
        // the parsed 2024-03-06.
        event(pageId, "{\"type\":\"setValue\",\"field\":\"tax_recorded_time\",\"value\":\"2024-03-06\"}");
        JSONObject done = event(pageId, "{\"type\":\"click\",\"key\":\"btnok\"}");
        assertEquals("0000", done.getJSONObject("returnData").getString("code"));
        assertTrue(done.getBooleanValue("closed"));
        Date time = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-06");
        // Both invoices and invoice 2's type row get the new time.
        assertEquals(time, BusinessDataServiceHelper.loadSingle(1L, "rim_invoice").getDate("tax_recorded_time"));
        assertEquals(time, BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getDate("tax_recorded_time"));
        assertEquals(time, BusinessDataServiceHelper.loadSingle(12L, "rim_inv_electric").getDate("tax_recorded_time"));
    }

    @Test
    void updateTimePurposeChecksAndSavesTimeAndPurpose() throws Exception {
        String pageId = open("{\"update_type\":\"update_time_purpose\",\"invoices\":" + INVOICES + "}").getString("pageId");
        event(pageId, "{\"type\":\"setValue\",\"field\":\"tax_recorded_time\",\"value\":\"2024-03-06\"}");
        // update_time_purpose requires the purpose, so btnok without it is refused with a message.
        JSONObject noPurpose = event(pageId, "{\"type\":\"click\",\"key\":\"btnok\"}");
        assertEquals("税局入账用途不能为空", noPurpose.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("message"));

        event(pageId, "{\"type\":\"setValue\",\"field\":\"tax_recorded_purpose\",\"value\":\"01\"}");
        // Once the purpose is set, btnok saves both the time and the purpose.
        assertEquals("0000", event(pageId, "{\"type\":\"click\",\"key\":\"btnok\"}").getJSONObject("returnData").getString("code"));
        Date time = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-06");
        assertEquals(time, BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getDate("tax_recorded_time"));
        assertEquals("01", BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getString("tax_recorded_purpose"));
        assertEquals(time, BusinessDataServiceHelper.loadSingle(12L, "rim_inv_electric").getDate("tax_recorded_time"));
    }

    @Test
    void withoutUpdateTypeItAnswers0001AndCloses() {
        JSONObject page = open("{\"invoices\":" + INVOICES + "}");
        // Without update_type, the open itself returns code 0001 and closes the page.
        assertEquals("0001", page.getJSONObject("returnData").getString("code"));
        assertTrue(page.getBooleanValue("closed"));
    }

    @Test
    void aTimeAfterTodayOrBeforeTheInvoiceDateIsRefused() {
        String pageId = open("{\"update_type\":\"update_time\",\"invoices\":" + INVOICES + "}").getString("pageId");
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow is computed at run time, so the check against today holds on any run date.
        tomorrow.add(Calendar.DATE, 1);
        event(pageId, "{\"type\":\"setValue\",\"field\":\"tax_recorded_time\",\"value\":\""
                + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + "\"}");
        JSONObject refused = event(pageId, "{\"type\":\"click\",\"key\":\"btnok\"}");
        assertEquals("税局入账时间不能大于当前时间", refused.getJSONObject("last").getJSONArray("messages").getJSONObject(0).getString("message"));

        // 2024-03-01 is before invoice 2's date of 2024-03-02. It is therefore refused with that
        // invoice named as 044001-0002, the page stays open, and nothing is saved.
        event(pageId, "{\"type\":\"setValue\",\"field\":\"tax_recorded_time\",\"value\":\"2024-03-01\"}");
        JSONObject before = event(pageId, "{\"type\":\"click\",\"key\":\"btnok\"}");
        assertTrue(before.getJSONObject("last").toJSONString().contains("044001-0002"));
        assertFalse(before.getBooleanValue("closed"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getDate("tax_recorded_time"));
    }
}

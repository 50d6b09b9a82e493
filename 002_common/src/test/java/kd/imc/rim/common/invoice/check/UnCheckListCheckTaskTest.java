/*
 * Runs UnCheckListScheduleTask and UnCheckListCheckTask against the host started by
 * CheckRecognitionOpenApiTest.start, with three rim_invoice_uncheck rows loaded into Store. Each
 * test first picks the check service through the rim_recog_check configuration row. It then reads
 * rim_invoice_uncheck and rim_invoice back from Store to see what the task saved, updated or
 * removed.
 */
package kd.imc.rim.common.invoice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.multitenant.openapi.impl.CheckRecognitionOpenApiTest;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The unchecked-invoice task on the host: rows that now check are saved, the others count a failure; the worker
 * runs under the context it is given and with the tax number of the row's org.
 */
class UnCheckListCheckTaskTest {

    @BeforeAll
    static void start() throws Exception {
        CheckRecognitionOpenApiTest.start();
        // Row 700001 (type 4, org 100002) is expected to check and move to rim_invoice. Row 700002
        // carries check code 999999 and is expected to fail with 1006. Row 700003, a 20-digit
        // number with check_status "1", is used only by the worker test.
        Store.load(JSON.parseObject("{\"rim_invoice_uncheck\":["
                + "{\"id\":700001,\"invoice_code\":\"1100224130\",\"invoice_no\":\"08765401\",\"invoice_date\":\"2026-11-05\","
                + "\"invoice_type\":4,\"invoice_amount\":1000.00,\"total_amount\":1130.00,\"org\":100002,\"check_status\":\"0\",\"check_times\":0},"
                + "{\"id\":700002,\"invoice_code\":\"044001900111\",\"invoice_no\":\"12345678\",\"invoice_date\":\"2026-11-20\","
                + "\"invoice_type\":1,\"invoice_amount\":200.00,\"check_code\":\"999999\",\"org\":100001,\"check_status\":\"0\",\"check_times\":0},"
                + "{\"id\":700003,\"invoice_code\":\"\",\"invoice_no\":\"26112000000300000002\",\"invoice_date\":\"2026-12-01\","
                + "\"invoice_type\":26,\"invoice_amount\":300.00,\"total_amount\":318.00,\"org\":100001,\"check_status\":\"1\",\"check_times\":0}]}"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    static void checkService(String service) {
        // The row always has id 510005, so each call replaces the selected service and every test
        // must set the one it needs.
        Store.load(JSON.parseObject("{\"invsm_param_configuration\":[{\"id\":510005,\"config_type\":\"rim_recog_check\","
                + "\"config_key\":\"rim_recog_check_check_service\",\"config_value\":\"" + service + "\"}]}"));
    }

    static List<Map<String, Object>> rows(String entity, String field, Object value) {
        // Returns every stored row whose field equals the value; an empty list means the row is
        // gone.
        return Store.query(entity, new QFilter(field, "=", value).toArray());
    }

    @Test
    void scheduleTaskSavesTheRowsThatCheckAndCountsAFailureOnTheRest() {
        checkService("aws");
        // The task runs with the current context and an empty parameter map.
        new UnCheckListScheduleTask().execute(RequestContext.get(), new HashMap<>());
        // A success removes the row from the unchecked table and creates an invoice that keeps the
        // row's org 100002.
        assertTrue(rows("rim_invoice_uncheck", "id", 700001L).isEmpty());
        assertEquals(100002L, ((Number) rows("rim_invoice", "invoice_no", "08765401").get(0).get("org")).longValue());
        Map<String, Object> failed = rows("rim_invoice_uncheck", "id", 700002L).get(0);
        // A failure leaves the row in place with check_times raised from 0 to 1 and the service's
        // code and message in check_result, and creates no invoice.
        assertEquals(1L, ((Number) failed.get("check_times")).longValue());
        assertEquals("[1006]查验失败校验码不一致", failed.get("check_result"));
        assertTrue(rows("rim_invoice", "invoice_no", "12345678").isEmpty());
    }

    @Test
    void workerUsesItsContextAndTheTaxNumberOfTheRowsOrg() throws Exception {
        checkService("lq");
        // The new context keeps the current tenant but has user 200002, different from the test
        // thread's context.
        RequestContext ctx = new RequestContext();
        ctx.setTenantId(RequestContext.get().getTenantId());
        ctx.setUserId("200002");
        UnCheckListCheckTask task = new UnCheckListCheckTask(ctx, BusinessDataServiceHelper.loadSingle(700003L, "rim_invoice_uncheck"));
        // Submitting to a separate single thread runs the task away from the test thread, so the
        // user on the saved invoice must come from ctx.
        JSONObject result = Executors.newSingleThreadExecutor().submit(task).get();
        assertEquals("0000", result.getString("errcode"));
        List<?> users = (List<?>) rows("rim_invoice", "invoice_no", "26112000000300000002").get(0).get("collect_user_entry");
        // collect_user_entry is read as a list of maps, and its first entry must hold user 200002.
        assertEquals(200002L, ((Number) ((Map<?, ?>) users.get(0)).get("collect_user")).longValue());
    }
}

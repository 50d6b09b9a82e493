/*
 * Exercises AwsCheckService and LqCheckService on the host from CheckRecognitionOpenApiTest.start.
 * Each service test makes a fresh check that stores a rim_check_result row. It then rewrites that
 * row's check_result_tag through store, so a cached answer can be told from a fresh one by its
 * salerName, and repeats the check with a different amount to get 1005. A third test checks the
 * code, description and data of a failed lq check.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.multitenant.openapi.impl.CheckRecognitionOpenApiTest;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.ZipUtil;

/**
 * Both check services through the rim_check_result cache: a fresh success is stored, a later check within the
 * cache days is answered from the stored row, and a stored row that no longer matches the request gives 1005.
 */
class CheckServiceCacheTest {

    @BeforeAll
    static void start() throws Exception {
        CheckRecognitionOpenApiTest.start();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    static CheckParam param(String amount) {
        // Code 1100224130, number 08765401, type 4 and date 2026-11-05 stay fixed, so two params
        // differ only in amount; the two trailing arguments are left null.
        CheckParam param = new CheckParam("1100224130", "08765401", 4L, "2026-11-05", new BigDecimal(amount), null, null);
        Map<String, Object> extMap = new HashMap<>();
        extMap.put("orgId", 100001L);
        extMap.put("taxNo", "91110108MA01RIM001");
        param.setExtMap(extMap);
        // A cache period of 3 days lets the repeated checks within the test be answered from the
        // stored row.
        param.setCacheDate(3);
        return param;
    }

    /** Replaces the stored result of the check type with the given JSON text. */
    static void store(String checkType, String tag) {
        List<Map<String, Object>> rows = Store.query("rim_check_result", new QFilter("check_type", "=", checkType).toArray());
        // The fresh check must have left exactly one row for this check type; more or fewer would
        // make the replacement ambiguous.
        assertEquals(1, rows.size());
        JSONObject row = new JSONObject();
        // Reusing the stored id makes the load overwrite that row's tag instead of adding a second
        // row.
        row.put("id", rows.get(0).get("id"));
        row.put("check_result_tag", tag);
        Store.load(JSON.parseObject("{\"rim_check_result\":[" + row.toJSONString() + "]}"));
    }

    @Test
    void awsCheckGoesThroughTheCache() {
        AwsCheckService service = new AwsCheckService();
        assertEquals("0000", service.checkInvoice(param("1000.00")).getErrcode());
        JSONObject stored = JSON.parseObject((String) Store.query("rim_check_result",
                new QFilter("check_type", "=", "AwsCheckService").toArray()).get(0).get("check_result_tag"));
        // Only salerName is altered, so the second result proves it came from the stored row and
        // not from the service.
        stored.getJSONObject("data").put("salerName", "缓存销方");
        store("AwsCheckService", stored.toJSONString());
        CheckResult cached = service.checkInvoice(param("1000.00"));
        assertEquals("缓存销方", ((JSONObject) JSON.toJSON(cached.getData())).getString("salerName"));
        // 999.00 no longer matches the stored 1000.00, which gives 1005.
        assertEquals("1005", service.checkInvoice(param("999.00")).getErrcode());
    }

    @Test
    void lqCheckGoesThroughTheCache() throws Exception {
        LqCheckService service = new LqCheckService();
        CheckResult fresh = service.checkInvoice(param("1000.00"));
        assertEquals("0000", fresh.getErrcode());
        assertEquals("1060201070000000000", ((JSONObject) JSON.toJSON(fresh.getData())).getJSONArray("items")
                .getJSONObject(0).getString("goodsCode"));
        // The lq cache entry keeps its result in cyjgxx as text compressed with ZipUtil, so the
        // replacement is built the same way.
        String cyjgxx = ZipUtil.compress("{\"fphm\":\"08765401\",\"kprq\":\"2026-11-05\",\"hjje\":1000.00,\"xfmc\":\"缓存销方\"}");
        // The tag is a JSON object whose data field is itself a JSON string, hence the doubled
        // escaping of the inner quotes.
        store("LqCheckService", "{\"errcode\":\"0000\",\"description\":\"查验成功\",\"data\":\"{\\\"returncode\\\":\\\"00\\\","
                + "\\\"cyjgxx\\\":\\\"" + cyjgxx + "\\\"}\"}");
        assertEquals("缓存销方", ((JSONObject) JSON.toJSON(service.checkInvoice(param("1000.00")).getData())).getString("salerName"));
        assertEquals("1005", service.checkInvoice(param("999.00")).getErrcode());
    }

    @Test
    void lqFailedCheckDoesNotKeepTheTransportSuccessCode() {
        CheckParam param = param("1000.00");
        // With a 20-digit number, empty code, type 27 and date 2026-11-25, the service reports
        // 查验失败金额不一致. The result must carry 9999 and no data rather than a success code.
        param.setInvoiceNo("26112000000300000001");
        param.setInvoiceCode("");
        param.setInvoiceType(27L);
        param.setInvoiceDate("2026-11-25");
        CheckResult result = new LqCheckService().checkInvoice(param);
        assertEquals("9999", result.getErrcode());
        assertEquals("查验失败金额不一致", result.getDescription());
        assertNull(result.getData());
    }
}

/*
 * Runs the scheduled download tasks against a host started once for the class and a Store seeded
 * with channel URLs and rows. Each test runs InvoiceApplyTask, then usually InvoiceDownTask and in
 * one case SuccessStatusTask, and checks what they leave in rim_down_log and rim_invoice through
 * the two query helpers. All tests share the Store, so the non-async test restores TAX1's config
 * and deletes its rows in a finally block.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The apply, download and success-count tasks for a new e-tax (channel 4) and an Lq (channel 5) taxpayer.
 */
class InvoiceDownloadTaskTest {

    static final String TAX1 = "91110108MA01RIM001";
    static final String TAX2 = "91310115MA1HRIM002";

    @BeforeAll
    static void start() throws Exception {
        Store.clear();
        int port = Host.start(0, "../002_common/src/main/resources/data/rim-settings.json");
        String urls = "";
        for (int i = 0; i < 5; i++) {
            // Five config rows, ids 560001 to 560005, each point at the local host on the port
            // Host.start returned; the path suffix comes from "12346", so i=3 gives /taxchannel/4
            // and i=4 gives /taxchannel/6. Each entry begins with a comma because it is appended
            // after the first rim_config row.
            urls += ",{\"id\":" + (560001 + i) + ",\"config_value\":\"http://127.0.0.1:" + port + "/taxchannel/" + "12346".charAt(i) + "\"}";
        }
        // Two OLD rows are seeded, with status "1" and "0"; the first test expects only the "0"
        // row to remain.
        Store.load(JSON.parseObject("{\"rim_config\":[{\"id\":560006,\"config_value\":\"2026-11-21\"}" + urls + "],"
                + "\"rim_input_table\":[{\"batch_no\":\"OLD\",\"status\":\"1\",\"createtime\":\"2026-01-05 08:00\"},"
                + "{\"batch_no\":\"OLD\",\"status\":\"0\",\"createtime\":\"2026-01-05 08:00\"}]}"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    static List<String> invoiceNos(String taxNo) {
        return QueryServiceHelper.query("rim_invoice", "invoice_no", new QFilter("buyer_tax_no", "=", taxNo).toArray())
                .stream().map(r -> r.getString("invoice_no")).collect(Collectors.toList());
    }

    /**
     * Queried anew on each call, so the result reflects the latest task run.
     */
    static List<DynamicObject> logs(String taxNo) {
        return QueryServiceHelper.query("rim_down_log", "inout,taskno,batch_no,gov_status,total_num,success_num,invoice_startdate",
                new QFilter("tax_no", "=", taxNo).toArray());
    }

    @Test
    void applyDownloadAndCountForChannels4And5() {
        Map<String, Object> params = new HashMap<>();
        new InvoiceApplyTask().execute(RequestContext.get(), params);
        for (String taxNo : new String[]{TAX1, TAX2}) {
            assertFalse(logs(taxNo).isEmpty());
            for (DynamicObject log : logs(taxNo)) {
                // Every log from the apply task needs a task number starting with "T" that differs
                // from its batch number.
                assertTrue(log.getString("taskno").startsWith("T"), log.toString());
                assertNotEquals(log.getString("taskno"), log.getString("batch_no"));
            }
        }
        new InvoiceDownTask().execute(RequestContext.get(), params);
        List<String> rim1 = invoiceNos(TAX1);
        // TAX1 needs exactly four invoices, and the listed number must not be among them; TAX2
        // only needs to include the five listed numbers.
        assertEquals(4, rim1.size(), rim1.toString());
        assertFalse(rim1.contains("26442000000100000004"));
        assertTrue(invoiceNos(TAX2).containsAll(List.of("26442000000200000001", "26442000000200000002", "26322000000200000003",
                "26322000000200000004", "26312000000200000005")));

        new SuccessStatusTask().execute(RequestContext.get(), params);
        for (DynamicObject log : logs(TAX2)) {
            assertEquals("8", log.getString("gov_status"));
            assertEquals(log.getInt("total_num"), log.getInt("success_num"));
        }
        // Only TAX1 logs with inout "1" count, and their highest success_num must be 2; getAsInt
        // throws if there are none.
        assertEquals(2, logs(TAX1).stream().filter(l -> "1".equals(l.getString("inout"))).mapToInt(l -> l.getInt("success_num")).max().getAsInt());
        List<DynamicObject> old = QueryServiceHelper.query("rim_input_table", "status", new QFilter("batch_no", "=", "OLD").toArray());
        assertEquals(1, old.size());
        assertEquals("0", old.get(0).getString("status"));
    }

    @Test
    void initPeriodIsAppliedOnce() {
        // Running apply twice over an init row with init_status "0" must give exactly four TAX2
        // logs starting at its begin date, inout "6" excluded, so the second run adds none;
        // afterwards the row has init_status "1".
        Store.load(JSON.parseObject("{\"rim_down_init\":[{\"id\":560012,\"begin\":\"2026-10-01\",\"init_status\":\"0\"}]}"));
        new InvoiceApplyTask().execute(RequestContext.get(), new HashMap<>());
        new InvoiceApplyTask().execute(RequestContext.get(), new HashMap<>());
        long october = logs(TAX2).stream().filter(l -> "2026-10-01".equals(l.getString("invoice_startdate")) && !"6".equals(l.getString("inout"))).count();
        assertEquals(4, october);
        assertEquals("1", Store.get("rim_down_init", 560012L).getString("init_status"));
    }

    @Test
    void newEtaxTaxpayerNotAsyncDownloadsEachLogsWindowByDate() {
        Object configId = QueryServiceHelper.queryOne("rim_taxpayer_config", "id", new QFilter("tax_no", "=", TAX1).toArray()).get("id");
        Store.load(JSON.parseObject("{\"rim_taxpayer_config\":[{\"id\":" + configId + ",\"async_down\":\"0\"}]}"));
        try {
            // Deleting first means the assertions only see rows from this test's runs.
            DeleteServiceHelper.delete("rim_down_log", new QFilter("tax_no", "=", TAX1).toArray());
            DeleteServiceHelper.delete("rim_invoice", new QFilter("buyer_tax_no", "=", TAX1).toArray());
            new InvoiceApplyTask().execute(RequestContext.get(), new HashMap<>());
            new InvoiceDownTask().execute(RequestContext.get(), new HashMap<>());
            assertTrue(logs(TAX1).stream().allMatch(l -> "8".equals(l.getString("gov_status"))), logs(TAX1).toString());
            assertEquals(4, invoiceNos(TAX1).size(), invoiceNos(TAX1).toString());
        } finally {
            // Runs even if an assertion fails, setting async_down back to "1" and removing this
            // test's rows for the tests that follow.
            Store.load(JSON.parseObject("{\"rim_taxpayer_config\":[{\"id\":" + configId + ",\"async_down\":\"1\"}]}"));
            DeleteServiceHelper.delete("rim_down_log", new QFilter("tax_no", "=", TAX1).toArray());
            DeleteServiceHelper.delete("rim_invoice", new QFilter("buyer_tax_no", "=", TAX1).toArray());
        }
    }

    @Test
    void lqRefusesAnUnknownTaxpayerAndItsInitPeriodIsAppliedAgain() {
        String tax = "91000000MA0UNKN03";
        // Seeds a tax number with a channel 5 non-async config, an init row with output_download
        // ",1,", invoice_type ",27," and init_status "0", and one log in gov_status "6" with task
        // number T-OLD.
        Store.load(JSON.parseObject("{\"bos_org\":[{\"id\":100003,\"tax_no\":\"" + tax + "\"}],"
                + "\"rim_taxpayer_config\":[{\"tax_no\":\"" + tax + "\",\"org\":100003,\"dk_type\":\"5\",\"async_down\":\"0\"}],"
                + "\"rim_down_init\":[{\"id\":560013,\"org\":100003,\"output_download\":\",1,\",\"invoice_type\":\",27,\","
                + "\"begin\":\"2026-10-01\",\"init_status\":\"0\",\"header_down\":\"0\"}],"
                + "\"rim_down_log\":[{\"tax_no\":\"" + tax + "\",\"org\":100003,\"inout\":\"1\",\"aws_invoice_type\":\"27\","
                + "\"taskno\":\"T-OLD\",\"gov_status\":\"6\",\"invoice_startdate\":\"2026-11-01\",\"invoice_enddate\":\"2026-11-10\"}]}"));
        new InvoiceApplyTask().execute(RequestContext.get(), new HashMap<>());
        // Apply must add no log and must leave init_status at "0", so the init period is applied
        // again on a later run.
        assertEquals(1, logs(tax).size());
        assertEquals("0", Store.get("rim_down_init", 560013L).getString("init_status"));
        new InvoiceDownTask().execute(RequestContext.get(), new HashMap<>());
        String description = QueryServiceHelper.queryOne("rim_down_log", "description", new QFilter("tax_no", "=", tax).toArray()).getString("description");
        // After the download run the description must start with [0201]; queryOne finds the seeded
        // log, which the earlier size check shows is the only one.
        assertTrue(description.startsWith("[0201]"), description);
    }
}

/*
 * Runs three download services against a host started once for the class, with the channel URLs
 * set by DeductChannelTest, and checks what each leaves in the store. Each test builds a
 * rim_down_log object in memory with log and passes it to a service's invoiceDown along with the
 * request context, org id and tax number. The services write the log themselves, as the later
 * queryOne on rim_down_log shows. All tests share one store with no reset between them, so each
 * assertion filters by a tax number, batch number or status that belongs to its own test.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductChannelTest;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.impl.LqHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewAgricInvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInvoiceFileDownServiceImpl;

/**
 * Lq header paging, Lq batch errors and the new e-tax file and agricultural downloads against the channel replacements.
 */
class ChannelDownloadTest {

    /**
     * Tax numbers come from DeductChannelTest so the same taxpayers are used; TAX2 drives the Lq
     * tests and TAX1 the new e-tax ones.
     */
    static final String TAX1 = DeductChannelTest.TAX1;
    static final String TAX2 = DeductChannelTest.TAX2;

    @BeforeAll
    static void start() throws Exception {
        // The store is emptied before the host loads the settings file, and channelUrls is called
        // only once the host is running.
        Store.clear();
        Host.start(0, DeductChannelTest.file("src/main/resources/data/rim-settings.json"));
        DeductChannelTest.channelUrls();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /**
     * Builds an unsaved rim_down_log from key/value pairs, e.g. log("inout", "1") sets field inout
     * to "1".
     */
    static DynamicObject log(Object... keyValues) {
        DynamicObject log = new DynamicObject("rim_down_log");
        DeductChannelTest.json(keyValues).forEach(log::set);
        return log;
    }

    /**
     * Counts rows by one equality filter only, so rows written by other tests in the shared store
     * with the same value are counted too.
     */
    static int inputRows(String field, Object value) {
        return QueryServiceHelper.query("rim_input_table", "id", new QFilter(field, "=", value).toArray()).size();
    }

    @Test
    void headerPagesOfEachTypeStartWithoutTheLastTypesScroll() {
        // two pages of type 27, then type 26 from its own first page; the window reaches back to November 2026
        long days = ChronoUnit.DAYS.between(LocalDate.of(2026, 11, 1), LocalDate.now().minusDays(1));
        // Two rim_config rows are loaded by id, one holding "2" and one the day count. The count
        // moves with today's date so the window keeps the same start: if yesterday is 30 days
        // after that start, the value is "30".
        JSONArray config = new JSONArray();
        config.add(DeductChannelTest.json("id", 560007, "config_value", "2"));
        config.add(DeductChannelTest.json("id", 560008, "config_value", String.valueOf(days)));
        Store.load(DeductChannelTest.json("rim_config", config));
        // The type list is wrapped in commas at both ends and lists 27 before 26.
        DynamicObject init = log("invoice_type", ",27,26,");
        JSONObject result = new LqHeaderInvoiceDownServiceImpl().invoiceDown(init, RequestContext.get(), 100002L, TAX2);
        assertEquals("0000", result.getString("errcode"), result.toJSONString());
        // Six rows of data_type "2" for TAX2 cover both types' pages together, and the same six
        // appear in rim_invoice under the buyer tax number.
        assertEquals(6, QueryServiceHelper.query("rim_input_table", "id", new QFilter[]{new QFilter("tax_no", "=", TAX2),
                new QFilter("data_type", "=", "2")}).size());
        assertEquals(6, QueryServiceHelper.query("rim_invoice", "id", new QFilter("buyer_tax_no", "=", TAX2).toArray()).size());
    }

    @Test
    void unknownLqBatchIsMarkedFailedForGood() {
        // The log starts at gov_status "6" with a task number the channel replacement does not
        // know.
        DynamicObject log = log("taskno", "NO-SUCH-BATCH", "batch_no", "B-NONE", "invoice_type", 27L, "aws_invoice_type", "27",
                "inout", "1", "gov_status", "6", "org", 100002L, "tax_no", TAX2);
        // The result is not checked; only the saved log row is.
        new LqInOutInvoiceDownServiceImpl().invoiceDown(log, RequestContext.get(), 100002L, TAX2);
        DynamicObject saved = QueryServiceHelper.queryOne("rim_down_log", "gov_status,download_errcode", new QFilter("batch_no", "=", "B-NONE").toArray());
        // The failure shows up as gov_status "7" together with download_errcode "10".
        assertEquals("7", saved.getString("gov_status"));
        assertEquals("10", saved.getString("download_errcode"));
    }

    @Test
    void fileAndAgricDownloadsStayInTheInputTableWithTheirStatus() {
        // Both apply calls return data.batchNo, which each log then carries as its taskno so the
        // download services can fetch that batch.
        NewEtaxDeductService channel = new NewEtaxDeductService(100001L);
        JSONObject files = channel.applyInvoiceFile(DeductChannelTest.json("taxNo", TAX1, "dataType", "1", "startTime", "2026-11-01", "endTime", "2026-11-20"));
        JSONObject agric = channel.applyDownAgricInvoice(DeductChannelTest.json("taxNo", TAX1));
        new NewEtaxInvoiceFileDownServiceImpl().invoiceDown(log("taskno", files.getJSONObject("data").getString("batchNo"), "batch_no", "B-FILE",
                "inout", "4", "org", 100001L, "tax_no", TAX1), RequestContext.get(), 100001L, TAX1);
        new NewAgricInvoiceTableDownServiceImpl().invoiceDown(log("taskno", agric.getJSONObject("data").getString("batchNo"), "batch_no", "B-AGRIC",
                "inout", "9", "org", 100001L, "tax_no", TAX1), RequestContext.get(), 100001L, TAX1);
        // B-FILE gets four input rows. The status counts are not filtered by batch: four rows at
        // "7" come from the file download and one at "9" from the agricultural one.
        assertEquals(4, inputRows("batch_no", "B-FILE"));
        assertEquals(4, inputRows("status", "7"));
        assertEquals(1, inputRows("status", "9"));
        // Neither download adds anything to rim_invoice for TAX1.
        assertTrue(QueryServiceHelper.query("rim_invoice", "id", new QFilter("buyer_tax_no", "=", TAX1).toArray()).isEmpty());
        // The agricultural log finishes at gov_status "8".
        assertEquals("8", QueryServiceHelper.queryOne("rim_down_log", "gov_status", new QFilter("batch_no", "=", "B-AGRIC").toArray()).getString("gov_status"));
    }
}

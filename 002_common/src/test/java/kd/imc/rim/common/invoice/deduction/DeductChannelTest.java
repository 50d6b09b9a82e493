/*
 * Drives DeductServiceFactory services for channels 1 to 6 against a host started from the
 * settings and deduct data files, with channel URLs pointed at its /taxchannel/ paths. Each test
 * reads results back from rim_invoice and rim_deduct_log. A select marks invoices pending and
 * leaves a log with status "1", and queryResult on that log applies the final flags. The public
 * constants and helpers can also be used from other test classes.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.LqAgricInvoiceHandleService;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Tax period, select and agricultural handling through each channel's replacement.
 */
public class DeductChannelTest {

    /**
     * TAX1 goes with channel 4 and TAX2 with channel 5 in the tax-period test.
     */
    public static final String TAX1 = "91110108MA01RIM001";
    public static final String TAX2 = "91310115MA1HRIM002";

    @BeforeAll
    static void start() throws Exception {
        // Store is cleared before the host loads its data files, so the tests start from those
        // files alone.
        Store.clear();
        Host.start(0, file("src/main/resources/data/rim-settings.json"), file("src/test/resources/data/deduct.json"));
        channelUrls();
    }

    /** Points the channel URLs of the settings (ids 560001-560005, channels 1,2,3,4,6) at the started host. */
    public static void channelUrls() {
        // Ids pair with channels in order; for example i = 3 gives id 560004 with the URL ending
        // in /taxchannel/4.
        String[] channels = {"1", "2", "3", "4", "6"};
        JSONArray rows = new JSONArray();
        for (int i = 0; i < channels.length; i++) {
            rows.add(json("id", 560001 + i, "config_value", Host.baseUrl() + "/taxchannel/" + channels[i]));
        }
        Store.load(json("rim_config", rows));
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    public static String file(String path) {
        // Uses the path as given when it exists from the working directory; otherwise it prefixes
        // the module folder for runs from the repository root, without checking the prefixed path.
        return Files.exists(Paths.get(path)) ? path : "002_common/" + path;
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        // Arguments alternate key and value; each key must be a String, and an odd count throws on
        // the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    static DynamicObject invoice(String serialNo) {
        return BusinessDataServiceHelper.loadSingle("rim_invoice", null, new QFilter("serial_no", "=", serialNo).toArray());
    }

    static DynamicObject pendingLog() {
        // Finds the deduct log with status "1", the one the preceding select left for queryResult
        // to finish.
        return BusinessDataServiceHelper.loadSingle("rim_deduct_log", null, new QFilter("status", "=", "1").toArray());
    }

    static JSONObject selectParam(String mode, String... serialNos) {
        JSONArray invoices = new JSONArray();
        for (String serialNo : serialNos) {
            DynamicObject inv = invoice(serialNo);
            invoices.add(json("serialNo", serialNo, "invoiceCode", inv.getString("invoice_code"), "invoiceNo", inv.getString("invoice_no")));
        }
        // taxNo and orgId come from the first serial number's invoice, so every listed invoice is
        // sent under that buyer and org.
        return json("taxNo", invoice(serialNos[0]).getString("buyer_tax_no"), "orgId", invoice(serialNos[0]).getLong("org"),
                "deductibleMode", mode, "deductionPurpose", "1", "invoices", invoices);
    }

    @Test
    void taxPeriodIsCachedAndChangedOnlyThroughChannels4And5() {
        // Channel 4 is checked with TAX1 and channel 5 with TAX2, each through the same sequence.
        for (String[] channel : new String[][]{{"4", TAX1}, {"5", TAX2}}) {
            // Removing the cached period makes syncGetTaxperiod fetch it again, giving 202611.
            CacheHelper.remove("rim_deduct_skssq_" + channel[1]);
            DeductService service = DeductServiceFactory.newInstanceForDeduct(channel[0], 100001L);
            assertEquals("202611", service.syncGetTaxperiod(channel[1]));
            assertTrue(!DeductionConstant.updateSkssq(channel[1]));
            // A change with status "1" succeeds, and the next read returns 202612.
            JSONObject changed = service.changeTaxperiod(json("taxNo", channel[1], "taxPeriod", "202612", "status", "1"));
            assertEquals("0000", changed.getString("errcode"));
            assertEquals("202612", service.syncGetTaxperiod(channel[1]));
            // A change without status is refused, and getSkssq still reports 202612.
            assertNotEquals("0000", service.changeTaxperiod(json("taxNo", channel[1], "taxPeriod", "202705")).getString("errcode"));
            assertEquals("202612", DeductionConstant.getSkssq(channel[1]));
        }
        for (String channel : new String[]{"1", "2", "3", "6"}) {
            // Channels 1, 2, 3 and 6 refuse any change with 0201, leaving TAX1 at 202612.
            JSONObject refused = DeductServiceFactory.newInstanceForDeduct(channel, 100001L).changeTaxperiod(json("taxNo", TAX1, "taxPeriod", "202701"));
            assertEquals("0201", refused.getString("errcode"));
        }
        assertEquals("202612", DeductionConstant.getSkssq(TAX1));
    }

    @Test
    void eachChannelSelectsTwoInvoicesAndTheQueryWritesThemBack() {
        for (String channel : new String[]{"1", "2", "3", "4", "5", "6"}) {
            // Mode "1" selects both invoices; the channel is the assertion message, so a failure
            // names it.
            JSONObject selected = DeductServiceFactory.newInstanceForDeductSelect(channel).batchSelectInvoices(selectParam("1", "S-RIM1-1", "S-RIM1-2"));
            assertEquals(2, selected.getIntValue("successNum"), channel);
            assertEquals(0, selected.getIntValue("failNum"));
            // Right after submission, authenticate_flag is "3", before any query.
            assertEquals("3", invoice("S-RIM1-1").getString("authenticate_flag"));
            // queryResult on the pending log applies the final state: flag "1", effective tax
            // 260.00 and handing "0".
            DeductServiceFactory.newInstanceForAsyncDeductSelect(channel).queryResult(pendingLog());
            assertEquals("1", invoice("S-RIM1-2").getString("authenticate_flag"));
            // compareTo ignores scale, so 260.0 and 260.00 both match.
            assertEquals(0, new BigDecimal("260.00").compareTo(invoice("S-RIM1-2").getBigDecimal("effective_tax_amount")));
            assertEquals("0", invoice("S-RIM1-2").getString("handing"));

            JSONObject cancel = selectParam("1", "S-RIM1-1", "S-RIM1-2");
            // cancelSelectType "1" turns the same request into a cancellation. Its query sets the
            // flag to "0", so the next channel starts from unselected invoices.
            cancel.put("cancelSelectType", "1");
            assertEquals(2, DeductServiceFactory.newInstanceForDeductSelect(channel).batchSelectInvoices(cancel).getIntValue("successNum"));
            DeductServiceFactory.newInstanceForAsyncDeductSelect(channel).queryResult(pendingLog());
            assertEquals("0", invoice("S-RIM1-1").getString("authenticate_flag"));
        }
    }

    @Test
    void refusedAndUnknownInvoicesKeepTheirStatus() {
        // The flag is captured first, so the final check does not depend on what the other tests
        // left.
        String before = invoice("S-RIM1-2").getString("authenticate_flag");
        JSONObject param = selectParam("-1", "S-RIM1-2");
        // A number absent from rim_invoice is sent alongside one real invoice.
        param.getJSONArray("invoices").add(json("serialNo", "S-NONE", "invoiceCode", "", "invoiceNo", "26442000000199999999"));
        JSONObject result = DeductServiceFactory.newInstanceForDeductSelect("4").batchSelectInvoices(param);
        // Only the real invoice counts as a success; the unknown one is reported in the message by
        // its number.
        assertEquals(1, result.getIntValue("successNum"));
        assertTrue(result.getString("message").contains("26442000000199999999 发票不存在"), result.getString("message"));
        DeductServiceFactory.newInstanceForAsyncDeductSelect("4").queryResult(pendingLog());
        // The query leaves a log with one failure for operate_type "1", whose first entry holds
        // select_result "42".
        DynamicObject log = BusinessDataServiceHelper.loadSingle("rim_deduct_log", null, new QFilter[]{
                new QFilter("fail_num", "=", 1), new QFilter("operate_type", "=", "1")});
        assertEquals("42", log.getDynamicObjectCollection("entryentity").get(0).getString("select_result"));
        // Mode "-1" with this result leaves the real invoice's flag as it was.
        assertEquals(before, invoice("S-RIM1-2").getString("authenticate_flag"));
    }

    @Test
    void lqAgricQueryUpdatesEffectiveTaxAndResetsNonAgricInvoices() {
        // Mode "13" sends S-RIM2-5 and S-RIM2-1 together, and both are accepted.
        JSONObject param = selectParam("13", "S-RIM2-5", "S-RIM2-1");
        assertEquals(2, new LqAgricInvoiceHandleService().agricInvoiceHandle(param).getIntValue("successNum"));
        // The agricultural invoice waits at status "1" until the query runs.
        assertEquals("1", invoice("S-RIM2-5").getString("agric_handle_status"));
        // The query goes through channel 5 and sets both effective_tax_amount and
        // agric_partial_taxamount to 900.00, with status "2".
        DeductServiceFactory.newInstanceForAsyncAgricHandle("5").queryResult(pendingLog());
        DynamicObject agric = invoice("S-RIM2-5");
        assertEquals(0, new BigDecimal("900.00").compareTo(agric.getBigDecimal("effective_tax_amount")));
        assertEquals(0, new BigDecimal("900.00").compareTo(agric.getBigDecimal("agric_partial_taxamount")));
        assertEquals("2", agric.getString("agric_handle_status"));
        // S-RIM2-1 ends with an empty agric_handle_status and handing "0".
        assertEquals("", invoice("S-RIM2-1").getString("agric_handle_status"));
        assertEquals("0", invoice("S-RIM2-1").getString("handing"));
    }
}

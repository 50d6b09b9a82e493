/*
 * Sends one type-4 recognition result through ConvertFieldUtil.convertRecognitionEntity and checks
 * the converted line. The untaxed amount lands in detailAmount, and taxRate stays absent.
 */
package kd.imc.rim.common.invoice.model.type.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.imc.rim.common.invoice.model.ConvertFieldUtil;

/**
 * A recognised special-invoice line without a tax-rate key does not take its amount as the rate.
 */
class SpecialItemsTest {

    @Test
    void recognisedLineWithoutRateKeepsNoRate() {
        List<Object> invoices = new ArrayList<>();
        // The converter fills the invoices list it is given. The last argument names the key that
        // holds the lines, and the source line has only a goods name and an untaxed amount.
        ConvertFieldUtil.convertRecognitionEntity(invoices, JSON.parseArray("[{\"invoiceType\":4,\"items\":"
                + "[{\"NameOfTaxableGoodsOrServices\":\"*办公用品*打印纸\",\"AmountExcludingTax\":\"600.00\"}]}]"), "items");
        JSONObject item = ((JSONArray) ((JSONObject) invoices.get(0)).get("items")).getJSONObject(0);
        // compareTo ignores scale, so a result such as 600.0 would also pass.
        assertEquals(0, new BigDecimal("600.00").compareTo(item.getBigDecimal("detailAmount")));
        assertNull(item.get("taxRate"));
    }
}

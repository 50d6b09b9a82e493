/*
 * Flags invoices whose numbers are consecutive within the same seller and invoice code.
 * verifySequenceNo groups the invoices in dataJson.data and sorts each group numerically. It then
 * marks both members of every adjacent pair whose numbers differ by exactly one. mark keeps the
 * flag and the message from being added twice.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 连号校验：同一销售方、同一发票代码下号码连续的发票
 */
public class VerifyService {

    /**
     * 在 dataJson.data 的发票上标记连号：sequenceFlag 为 "1"，verifyResult 加一条提示
     */
    public static void verifySequenceNo(Map<String, Object> customParam, JSONObject dataJson) {
        JSONArray data = dataJson == null ? null : dataJson.getJSONArray("data");
        if (data == null) {
            return;
        }
        Map<String, List<JSONObject>> groups = new HashMap<>(8);
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            // Only all-digit numbers take part. A seller with a blank tax number is grouped by
            // name instead.
            if (NumberUtils.isDigits(invoice.getString("invoiceNo"))) {
                String saler = StringUtils.defaultIfBlank(invoice.getString("salerTaxNo"), invoice.getString("salerName"));
                groups.computeIfAbsent(saler + '|' + StringUtils.defaultString(invoice.getString("invoiceCode")),
                        k -> new ArrayList<>()).add(invoice);
            }
        }
        String msg = ResManager.loadKDString("同一销售方连号发票", "VerifyService_0", "imc-rim-common");
        for (List<JSONObject> group : groups.values()) {
            // Numeric order puts 00000099 and 00000100 side by side with a difference of one. A
            // duplicate number gives a difference of 0 and is not flagged.
            group.sort(Comparator.comparing(o -> new BigInteger(o.getString("invoiceNo"))));
            for (int i = 1; i < group.size(); i++) {
                if (new BigInteger(group.get(i).getString("invoiceNo")).subtract(new BigInteger(group.get(i - 1).getString("invoiceNo"))).equals(BigInteger.ONE)) {
                    mark(group.get(i - 1), msg);
                    mark(group.get(i), msg);
                }
            }
        }
    }

    private static void mark(JSONObject invoice, String msg) {
        // An invoice in two pairs, such as 12 between 11 and 13, is marked once and receives the
        // message once.
        if (!"1".equals(invoice.getString("sequenceFlag"))) {
            invoice.put("sequenceFlag", "1");
            JSONArray verifyResult = invoice.getJSONArray("verifyResult");
            if (verifyResult == null) {
                verifyResult = new JSONArray();
                invoice.put("verifyResult", verifyResult);
            }
            verifyResult.add(msg);
        }
    }
}

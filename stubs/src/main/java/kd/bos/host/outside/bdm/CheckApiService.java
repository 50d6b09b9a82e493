// Stand-in for the bdm CheckApiService microservice (the Lq invoice check) that LqCheckService reaches through
// DispatchServiceHelper: checks against the TaxBureau registry and answers the Lq shape, the check result (cyjgxx) as
// Base64 of GZip JSON.
package kd.bos.host.outside.bdm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.outside.taxchannel.TaxBureau;

public class CheckApiService {

    /** Lq key -> registry key, for the invoice and for its goods lines (hwxx). */
    private static final String[][] KEYS = {{"fpdm", "invoiceCode"}, {"fphm", "invoiceNo"},
            {"kprq", "invoiceDate"}, {"hjje", "invoiceAmount"}, {"hjse", "totalTaxAmount"}, {"jshj", "totalAmount"},
            {"jym", "checkCode"}, {"xfmc", "salerName"},
            {"xfsbh", "salerTaxNo"}, {"gfmc", "buyerName"}, {"gfsbh", "buyerTaxNo"}, {"bz", "remark"}};
    private static final String[][] ITEM_KEYS = {{"hwhyslwfwmc", "goodsName"}, {"sphfwssflhbbm", "goodsCode"},
            {"ggxh", "specModel"}, {"dw", "unit"}, {"sl", "num"}, {"dj", "unitPrice"}, {"je", "detailAmount"},
            {"slv", "taxRate"}, {"se", "taxAmount"}};

    public JSONObject send(JSONObject param) throws IOException {
        JSONObject result = new JSONObject();
        if (param.getString("nsrsbh") == null || param.getString("nsrsbh").isEmpty()) {
            result.put("errcode", "0201");
            result.put("description", "纳税人识别号为空");
            return result;
        }
        JSONObject invoice = TaxBureau.invoice(param.getString("fpdm"), param.getString("fphm"));
        String reason = invoice == null ? "发票不存在" : TaxBureau.compare(invoice, param.getString("kprq"),
                param.getBigDecimal("kpje"), param.getString("jym"));
        JSONObject data = new JSONObject();
        data.put("returncode", reason == null ? "00" : "01");
        data.put("returnmsg", reason == null ? "查验成功" : reason);
        if (reason == null) {
            data.put("cyjgxx", gzipBase64(lq(invoice).toJSONString()));
        }
        result.put("errcode", "0000");
        result.put("description", data.getString("returnmsg"));
        result.put("data", data.toJSONString());
        return result;
    }

    private static JSONObject lq(JSONObject invoice) {
        JSONObject lq = rename(invoice, KEYS);
        // used-car and motor invoices carry their total as cjhj and cjfy
        String type = invoice.getString("invoiceType");
        if ("13".equals(type) || "12".equals(type)) {
            lq.put("13".equals(type) ? "cjhj" : "cjfy", invoice.get("totalAmount"));
        }
        JSONArray items = new JSONArray();
        JSONArray lines = invoice.getJSONArray("items");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            items.add(rename(lines.getJSONObject(i), ITEM_KEYS));
        }
        lq.put("hwxx", items);
        return lq;
    }

    private static JSONObject rename(JSONObject src, String[][] keys) {
        JSONObject target = new JSONObject();
        for (String[] key : keys) {
            target.put(key[0], src.get(key[1]));
        }
        return target;
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}

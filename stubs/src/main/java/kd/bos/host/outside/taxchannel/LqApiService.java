// Stand-in for the Lq (乐企) channel behind the bdm microservices DeductApiService and InvoiceApiService: send(json)
// dispatches on api_type; batch applies, packaged results (sjl: Base64 of GZip JSON) and scrolled header pages are
// answered from the TaxBureau registry in Lq field names, every other api_type is a TaxBureau operation.
package kd.bos.host.outside.taxchannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

public class LqApiService {

    private static final String[][] FIELDS = {{"fpdm", "invoiceCode"}, {"fphm", "invoiceNo"}, {"kprq", "invoiceDate"},
            {"je", "invoiceAmount"}, {"se", "totalTaxAmount"}, {"jshj", "totalAmount"}, {"xsfnsrsbh", "salerTaxNo"},
            {"xsfmc", "salerName"}, {"gmfnsrsbh", "buyerTaxNo"}, {"gmfmc", "buyerName"}, {"fpzt", "invoiceStatus"},
            {"gxzt", "authenticateFlag"}, {"yxse", "effectiveTaxAmount"}, {"skssq", "taxPeriod"}, {"gxsj", "selectTime"},
            {"yt", "deductionPurpose"}, {"jym", "checkCode"}};
    private static final Map<String, String> LQ_TYPES = new HashMap<>();
    private static final Map<String, JSONObject> SCROLLS = new HashMap<>();

    static {
        String[] pairs = {"1", "10", "2", "08", "3", "04", "4", "01", "5", "11", "12", "03", "13", "15", "15", "14",
                "26", "82", "27", "81", "28", "61", "29", "51", "85", "85", "86", "86"};
        for (int i = 0; i < pairs.length; i += 2) {
            LQ_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    public JSONObject send(JSONObject req) {
        synchronized (TaxBureau.class) {
            String taxNo = req.getString("nsrsbh");
            String api = req.getString("api_type");
            JSONObject refused = TaxBureau.refusal(taxNo);
            if (refused != null) {
                return refused;
            }
            switch (api) {
                case "PLFPXZSQ":
                    return TaxBureau.ok(TaxBureau.data("lsh", TaxBureau.task(lq(TaxBureau.find(taxNo, req.getString("sjlx"),
                            awsType(req.getString("fplx")), day(req, "kprqq"), day(req, "kprqz"))))));
                case "PLHGJKSXZSQ":
                case "PLZZSDKDJWSPZXZSQ":
                    return TaxBureau.ok(TaxBureau.data("pclsh", TaxBureau.task(lq(TaxBureau.find(taxNo, "1",
                            "PLHGJKSXZSQ".equals(api) ? "21" : "47", day(req, "tfrqq"), day(req, "tfrqz"))))));
                case "WGXSJCSHQDXZSQDKGX":
                    String pzzl = req.getString("pzzl");
                    Date from = TypeUtils.castToDate(req.getString("kpyf") + "01", "yyyyMMdd");
                    return TaxBureau.ok(TaxBureau.data("pclsh", TaxBureau.task(lq(TaxBureau.select(taxNo, i -> taxNo.equals(i.getString("buyerTaxNo"))
                            && !"1".equals(i.getString("authenticateFlag")) && !i.getDate("invoiceDate").before(from)
                            && ("03".equals(pzzl) ? "21".equals(i.getString("invoiceType")) : "05".equals(pzzl) ? "47".equals(i.getString("invoiceType"))
                            : !"21".equals(i.getString("invoiceType")) && !"47".equals(i.getString("invoiceType"))))))));
                case "PLFPXZSQFK":
                case "PLHGJKSXZSQFK":
                case "PLZZSDKDJWSPZXZSQFK":
                case "WGXSJCSHQDXZSQFKDKGX":
                    return pack(TaxBureau.task(req.getString(req.containsKey("lsh") ? "lsh" : "pclsh")), req.getIntValue("packageno"));
                case "FPTSTXXXCX":
                    return header(taxNo, req);
                default:
                    return TaxBureau.call(api, req);
            }
        }
    }

    /** One package of a batch result; the batch must exist. */
    private static JSONObject pack(JSONArray rows, int packageNo) {
        if (rows == null) {
            return TaxBureau.fail("9999", "批次流水号不存在");
        }
        int size = TaxBureau.packageSize;
        int count = Math.max(1, (rows.size() + size - 1) / size);
        int from = Math.min(rows.size(), (Math.max(packageNo, 1) - 1) * size);
        String json = new JSONArray(rows.subList(from, Math.min(rows.size(), from + size))).toJSONString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return TaxBureau.ok(TaxBureau.data("cljg", "1", "packagecount", count, "sjl", Base64.getEncoder().encodeToString(out.toByteArray())));
    }

    /** Header pages: a request without scrollId starts a scroll, one with it reads the scroll's next page. */
    private static JSONObject header(String taxNo, JSONObject req) {
        String scrollId = req.getString("scrollId");
        JSONObject scroll;
        if (scrollId == null || scrollId.isEmpty()) {
            scrollId = "S" + System.nanoTime();
            scroll = TaxBureau.data("rows", lq(TaxBureau.find(taxNo, "1", awsType(req.getString("fplx")), day(req, "qsrq"), day(req, "zzrq"))), "next", 0);
            SCROLLS.put(scrollId, scroll);
        } else if ((scroll = SCROLLS.get(scrollId)) == null) {
            return TaxBureau.fail("9999", "scrollId无效或已过期");
        }
        JSONArray rows = scroll.getJSONArray("rows");
        int next = scroll.getIntValue("next");
        int end = Math.min(rows.size(), next + req.getIntValue("pagesize"));
        scroll.put("next", end);
        if (end >= rows.size()) {
            SCROLLS.remove(scrollId);
        }
        return TaxBureau.ok(TaxBureau.data("count", rows.size(), "fptxxxmx", new JSONArray(rows.subList(next, end)),
                "scrollId", end >= rows.size() ? "" : scrollId));
    }

    private static List<JSONObject> lq(List<JSONObject> invoices) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject inv : invoices) {
            JSONObject row = new JSONObject();
            for (String[] f : FIELDS) {
                row.put(f[0], inv.get(f[1]));
            }
            row.put("fplx", LQ_TYPES.get(inv.getString("invoiceType")));
            row.putIfAbsent("gxzt", "0");
            out.add(row);
        }
        return out;
    }

    private static String awsType(String lqType) {
        return LQ_TYPES.entrySet().stream().filter(e -> e.getValue().equals(lqType)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static Date day(JSONObject req, String key) {
        return TypeUtils.castToDate(req.getString(key), "yyyyMMdd");
    }
}

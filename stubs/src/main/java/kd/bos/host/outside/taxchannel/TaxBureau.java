// Stand-in for the tax bureau's invoice registry, seeded from data/tax-bureau.json (taxpayers, invoices, and the
// invoice cloud's client accounts), and for the tax channels' servers on it (tax disk, Holytax, Aisino, new e-tax, Bw
// over HTTP; Lq through LqApiService). The invoice cloud and the bdm CheckApiService check against the same invoices.
// HTTP: POST /taxchannel/<channel>/<operation>, JSON in and {errcode,description,data} out.
package kd.bos.host.outside.taxchannel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public final class TaxBureau {

    private static final BigDecimal AGRIC_RATE = new BigDecimal("0.09");
    /** Types checked on the total amount (数电, air and rail e-tickets, used car); the others on the amount before tax. */
    private static final List<String> TOTAL_TYPES = Arrays.asList("26", "27", "28", "29", "13");
    /** Types whose check code is compared (its last six characters). */
    private static final List<String> CHECK_CODE_TYPES = Arrays.asList("1", "3", "5", "15");
    private static final Map<String, JSONObject> TAXPAYERS = new HashMap<>();
    private static final List<JSONObject> INVOICES = new ArrayList<>();
    private static final Map<String, JSONArray> TASKS = new HashMap<>();
    private static JSONArray clients;
    private static int taskSeq;
    static int packageSize = 2;

    static {
        reset();
    }

    private TaxBureau() {
    }

    public static void register() {
        reset();
        Host.route("/taxchannel/", ex -> {
            String path = ex.getRequestURI().getPath();
            Host.sendJson(ex, 200, call(path.substring(path.lastIndexOf('/') + 1), Host.jsonBody(ex)));
        });
    }

    /** Reloads the seed: taxpayers (taxNo, skssq), invoices (buyer/saler, type, code, number, date, amounts) and clients. */
    private static synchronized void reset() {
        try (InputStream in = TaxBureau.class.getClassLoader().getResourceAsStream("data/tax-bureau.json")) {
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            TAXPAYERS.clear();
            INVOICES.clear();
            TASKS.clear();
            seed.getJSONArray("taxpayers").forEach(t -> TAXPAYERS.put(((JSONObject) t).getString("taxNo"), (JSONObject) t));
            seed.getJSONArray("invoices").forEach(i -> INVOICES.add((JSONObject) i));
            packageSize = seed.getIntValue("packageSize");
            clients = seed.getJSONArray("clients");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized JSONObject call(String api, JSONObject req) {
        String taxNo = req.getString(req.containsKey("taxNo") ? "taxNo" : "nsrsbh");
        JSONObject payer = TAXPAYERS.get(taxNo);
        if (payer == null) {
            return refusal(taxNo);
        }
        String period = req.getString(req.containsKey("skssq") ? "skssq" : "taxPeriod");
        switch (api) {
            case "queryTaxperiod":
                return ok(data("skssq", payer.getString("skssq")));
            case "changeTaxperiod":
                return changeTaxperiod(payer, period);
            case "queryInvoices":
                return ok(data("invoices", find(taxNo, "1", req.getString("invoiceType"), req.getDate("startDate"), req.getDate("endDate"))));
            case "gxInvoices":
            case "agricInvoiceHandle":
                return submit(payer, req, "agricInvoiceHandle".equals(api));
            case "applyFullInvoice":
            case "applyInvoiceFile":
                return ok(data("batchNo", task(inRange(taxNo, req))));
            case "applyDownAgricInvoice":
                return ok(data("batchNo", task(select(taxNo, i -> i.getBooleanValue("agric") && !"2".equals(i.getString("agricHandleStatus"))))));
            case "downFullInvoice":
                if (req.getString("batchNo") == null) {
                    return ok(data("invoices", inRange(taxNo, req)));
                }
                // with a batch number it reads the batch, as the queries below do
            case "gxInvoicesQuery":
            case "agricInvoiceHandleQuery":
            case "downInvoiceFile":
            case "downAgricInvoice":
                JSONArray rows = TASKS.get(req.getString(req.containsKey("taskNo") ? "taskNo" : "batchNo"));
                return rows == null ? fail("9999", "批次流水号不存在") : ok(data("invoices", rows));
            case "getStatisticTable":
            case "queryHistoryStatistics":
            case "getDrawbackStatisticTable":
                return ok(statistics(payer, period, "getDrawbackStatisticTable".equals(api)));
            case "createStatisticTable":
                return statisticStatus(payer, period, "0", "1");
            case "cancelStatisticTable":
                return statisticStatus(payer, period, "1", "0");
            case "confirmStatisticTable":
            case "drawbackStatisticConfirm":
                return statisticStatus(payer, period, "1", "2");
            default:
                return fail("9999", "不支持的接口:" + api);
        }
    }

    /** The channel's refusal of a taxpayer it does not serve, or null when it serves the taxpayer. */
    static synchronized JSONObject refusal(String taxNo) {
        return TAXPAYERS.containsKey(taxNo) ? null : fail("0201", "纳税人未开通通道服务:" + taxNo);
    }

    /** The client secret of the invoice cloud account, or null. */
    public static synchronized String clientSecret(String clientId) {
        return clients.stream().map(c -> (JSONObject) c).filter(c -> c.getString("client_id").equals(clientId))
                .map(c -> c.getString("client_secret")).findFirst().orElse(null);
    }

    /** A copy of the invoice with this code (empty for 数电) and number, or null. */
    public static synchronized JSONObject invoice(String code, String no) {
        String c = code == null ? "" : code.trim();
        return INVOICES.stream().filter(i -> i.getString("invoiceNo").equals(no) && i.getString("invoiceCode").equals(c))
                .map(i -> (JSONObject) i.clone()).findFirst().orElse(null);
    }

    /**
     * Why the date (yyyy-MM-dd or yyyyMMdd), the amount and the check code given do not match the invoice, or null
     * when they do.
     */
    public static String compare(JSONObject invoice, String date, BigDecimal amount, String checkCode) {
        if (date == null || !digits(date).startsWith(digits(invoice.getString("invoiceDate")))) {
            return "开票日期不一致";
        }
        String type = invoice.getString("invoiceType");
        if (CHECK_CODE_TYPES.contains(type)) {
            String expected = invoice.getString("checkCode");
            String given = checkCode == null ? "" : checkCode.trim();
            if (given.length() < 6 || !expected.endsWith(given.substring(given.length() - 6))) {
                return "校验码不一致";
            }
        } else {
            BigDecimal expected = invoice.getBigDecimal(TOTAL_TYPES.contains(type) ? "totalAmount" : "invoiceAmount");
            if (amount == null || amount.compareTo(expected) != 0) {
                return "金额不一致";
            }
        }
        return null;
    }

    private static String digits(String date) {
        String d = date.replaceAll("\\D", "");
        return d.length() > 8 ? d.substring(0, 8) : d;
    }

    /** The period may move one month forward or back from the current one. */
    private static JSONObject changeTaxperiod(JSONObject payer, String period) {
        String current = payer.getString("skssq").split(";")[0];
        int months = period == null || !period.matches("\\d{6}") ? 99 : Math.abs(month(period) - month(current));
        if (months != 1) {
            return fail("2002", "属期" + period + "不能由" + current + "变更");
        }
        payer.put("skssq", period + ";" + current);
        return ok(data("skssq", payer.getString("skssq")));
    }

    private static int month(String yyyyMM) {
        return Integer.parseInt(yyyyMM.substring(0, 4)) * 12 + Integer.parseInt(yyyyMM.substring(4));
    }

    /**
     * Select (mode not negative), cancel (negative mode) or agricultural handling. The taxpayer's invoices are
     * accepted and processed at once; the processing results (result 1 or 0 with a code) are read by task number.
     */
    private static JSONObject submit(JSONObject payer, JSONObject req, boolean agric) {
        String taxNo = payer.getString("taxNo");
        String period = payer.getString("skssq").split(";")[0];
        String mode = req.getString("deductibleMode");
        boolean cancel = mode != null && mode.startsWith("-");
        JSONArray accepted = new JSONArray();
        JSONArray processed = new JSONArray();
        for (Object o : req.getJSONArray("invoices")) {
            JSONObject asked = (JSONObject) o;
            JSONObject inv = INVOICES.stream().filter(i -> taxNo.equals(i.getString("buyerTaxNo"))
                    && i.getString("invoiceNo").equals(asked.getString("invoiceNo"))
                    && Objects.toString(i.get("invoiceCode"), "").equals(Objects.toString(asked.get("invoiceCode"), ""))).findFirst().orElse(null);
            JSONObject row = data("invoiceCode", asked.get("invoiceCode"), "invoiceNo", asked.get("invoiceNo"), "result", inv == null ? "0" : "1");
            if (inv == null) {
                row.put("code", "40");
                row.put("message", "发票不存在");
                accepted.add(row);
                continue;
            }
            accepted.add(row.clone());
            String refused = agric ? (inv.getBooleanValue("agric") ? null : "41非农产品收购发票")
                    : "2".equals(statistic(payer, cancel ? inv.getString("taxPeriod") : period).getString("status")) ? "44当期已确认，不能勾选"
                    : cancel != "1".equals(inv.getString("authenticateFlag")) ? (cancel ? "42发票未勾选" : "43发票已勾选")
                    : "0".equals(inv.getString("invoiceStatus")) || "7".equals(inv.getString("invoiceStatus")) ? null : "45发票状态异常";
            if (refused != null) {
                row.put("result", "0");
                row.put("code", refused.substring(0, 2));
                row.put("message", refused.substring(2));
            } else if (agric) {
                BigDecimal amount = asked.getBigDecimal("agricPartialAmount") == null ? inv.getBigDecimal("invoiceAmount") : asked.getBigDecimal("agricPartialAmount");
                BigDecimal tax = amount.multiply(AGRIC_RATE).setScale(2, RoundingMode.HALF_UP);
                inv.put("agricHandleStatus", "2");
                inv.put("effectiveTaxAmount", tax);
                row.putAll(data("agricPartialAmount", amount, "agricPartialTaxAmount", tax, "effectiveTaxAmount", tax));
            } else {
                BigDecimal askedTax = asked.getBigDecimal("effectiveTaxAmount");
                inv.put("authenticateFlag", cancel ? "0" : "1");
                inv.put("taxPeriod", cancel ? null : period);
                inv.put("selectTime", cancel ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                inv.put("deductionPurpose", cancel ? null : "4".equals(mode) ? "2" : req.getString("deductionPurpose"));
                inv.put("effectiveTaxAmount", askedTax == null || askedTax.signum() <= 0 || askedTax.compareTo(inv.getBigDecimal("totalTaxAmount")) > 0
                        ? inv.getBigDecimal("totalTaxAmount") : askedTax);
                row.putAll(inv);
            }
            processed.add(row);
        }
        return ok(data("taskNo", task(processed), "invoices", accepted));
    }

    private static JSONObject statistic(JSONObject payer, String period) {
        return payer.getJSONObject("statistics") == null ? new JSONObject() : payer.getJSONObject("statistics").getJSONObject(period) == null
                ? new JSONObject() : payer.getJSONObject("statistics").getJSONObject(period);
    }

    /** Counts and sums of the invoices selected in the period, per invoice type (drawback: purpose 3 only). */
    private static JSONObject statistics(JSONObject payer, String period, boolean drawback) {
        Map<String, JSONObject> byType = new HashMap<>();
        for (JSONObject inv : select(payer.getString("taxNo"), i -> "1".equals(i.getString("authenticateFlag"))
                && String.valueOf(period).equals(i.getString("taxPeriod")) && drawback == "3".equals(i.getString("deductionPurpose")))) {
            JSONObject item = byType.computeIfAbsent(inv.getString("invoiceType"), k -> data("invoiceType", k, "count", 0,
                    "amount", BigDecimal.ZERO, "taxAmount", BigDecimal.ZERO, "effectiveTaxAmount", BigDecimal.ZERO));
            item.put("count", item.getIntValue("count") + 1);
            item.put("amount", item.getBigDecimal("amount").add(inv.getBigDecimal("invoiceAmount")));
            item.put("taxAmount", item.getBigDecimal("taxAmount").add(inv.getBigDecimal("totalTaxAmount")));
            item.put("effectiveTaxAmount", item.getBigDecimal("effectiveTaxAmount").add(inv.getBigDecimal("effectiveTaxAmount")));
        }
        String status = statistic(payer, period).getString("status");
        return data("skssq", period, "status", status == null ? "0" : status, "items", new JSONArray(new ArrayList<>(byType.values())));
    }

    private static JSONObject statisticStatus(JSONObject payer, String period, String from, String to) {
        JSONObject stat = statistic(payer, period);
        if (!from.equals(stat.getString("status") == null ? "0" : stat.getString("status"))) {
            return fail("9999", "统计表状态不允许此操作:" + stat.getString("status"));
        }
        if (payer.getJSONObject("statistics") == null) {
            payer.put("statistics", new JSONObject());
        }
        stat.put("status", to);
        payer.getJSONObject("statistics").put(period, stat);
        return ok(statistics(payer, period, false));
    }

    /** The taxpayer's invoices of the request's data type and invoice type, issued from startTime to endTime. */
    private static List<JSONObject> inRange(String taxNo, JSONObject req) {
        return find(taxNo, req.getString("dataType"), req.getString("invoiceType"), req.getDate("startTime"), req.getDate("endTime"));
    }

    /** The taxpayer's invoices: input (buyer) for dataType 1 or blank, output (saler) for 2; type and date range optional. */
    static List<JSONObject> find(String taxNo, String dataType, String awsType, Date from, Date to) {
        String party = "2".equals(dataType) ? "salerTaxNo" : "buyerTaxNo";
        return select(taxNo, i -> taxNo.equals(i.getString(party)) && (awsType == null || awsType.isEmpty() || awsType.equals(i.getString("invoiceType")))
                && (from == null || !i.getDate("invoiceDate").before(from)) && (to == null || !i.getDate("invoiceDate").after(to)));
    }

    static List<JSONObject> select(String taxNo, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject inv : INVOICES) {
            if ((taxNo.equals(inv.getString("buyerTaxNo")) || taxNo.equals(inv.getString("salerTaxNo"))) && test.test(inv)) {
                out.add((JSONObject) inv.clone());
            }
        }
        return out;
    }

    static String task(List<?> rows) {
        String taskNo = "T" + System.currentTimeMillis() + (++taskSeq);
        TASKS.put(taskNo, new JSONArray(new ArrayList<Object>(rows)));
        return taskNo;
    }

    static JSONArray task(String taskNo) {
        return TASKS.get(taskNo);
    }

    static JSONObject data(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    static JSONObject ok(JSONObject data) {
        return data("errcode", "0000", "description", "成功", "data", data);
    }

    static JSONObject fail(String code, String message) {
        return data("errcode", code, "description", message);
    }
}

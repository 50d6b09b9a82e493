// Stand-in for the tax bureau's invoice registry that the invoice cloud and the bdm CheckApiService check
// against, seeded from data/invoice-registry.json (invoices, and the invoice cloud's client accounts).
package kd.bos.host.outside.invoicecloud;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class InvoiceRegistry {

    /** Types checked on the total amount (数电, air and rail e-tickets, used car); the others on the amount before tax. */
    private static final String[] TOTAL_TYPES = {"26", "27", "28", "29", "13"};
    /** Types whose check code is compared (its last six characters). */
    private static final String[] CHECK_CODE_TYPES = {"1", "3", "5", "15"};

    private static final JSONObject SEED = load();

    private InvoiceRegistry() {
    }

    private static JSONObject load() {
        try (InputStream in = InvoiceRegistry.class.getClassLoader().getResourceAsStream("data/invoice-registry.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.UseBigDecimal);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client secret of the invoice cloud account, or null. */
    static String clientSecret(String clientId) {
        for (Object client : SEED.getJSONArray("clients")) {
            if (((JSONObject) client).getString("client_id").equals(clientId)) {
                return ((JSONObject) client).getString("client_secret");
            }
        }
        return null;
    }

    /** A copy of the invoice with this code (empty for 数电) and number, or null. */
    public static JSONObject find(String code, String no) {
        for (Object o : SEED.getJSONArray("invoices")) {
            JSONObject invoice = (JSONObject) o;
            if (invoice.getString("invoiceNo").equals(no) && invoice.getString("invoiceCode").equals(code == null ? "" : code.trim())) {
                return (JSONObject) JSON.parse(invoice.toJSONString(), Feature.UseBigDecimal);
            }
        }
        return null;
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
        if (Arrays.asList(CHECK_CODE_TYPES).contains(type)) {
            String expected = invoice.getString("checkCode");
            String given = checkCode == null ? "" : checkCode.trim();
            if (given.length() < 6 || !expected.endsWith(given.substring(given.length() - 6))) {
                return "校验码不一致";
            }
        } else {
            BigDecimal expected = invoice.getBigDecimal(Arrays.asList(TOTAL_TYPES).contains(type) ? "totalAmount" : "invoiceAmount");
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
}

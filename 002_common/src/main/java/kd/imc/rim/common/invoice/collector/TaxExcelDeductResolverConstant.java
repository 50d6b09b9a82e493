/*
 * Translates the column headers of a tax-deduction selection spreadsheet into invoice field names
 * through one static lookup table, which is filled once when the class loads and handed out by its
 * single getter.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 勾选抵扣excel转发票工具类
 */
public class TaxExcelDeductResolverConstant {

    /**
     * Keys must match the header text exactly, including any trailing asterisk, and values are the
     * field names; the initial capacity of 8 is below the 22 entries, so the map grows while the
     * static block fills it.
     */
    private static final Map<String, String> INVOICE_DEDUCT_MAPPING = new HashMap<>(8);

    static {
        INVOICE_DEDUCT_MAPPING.put("序号", "seq");
        INVOICE_DEDUCT_MAPPING.put("是否勾选*", "checkFlag");
        // This key is one comma-joined string, so a lookup by just one of the two header texts
        // misses, and splitting it is up to the caller.
        INVOICE_DEDUCT_MAPPING.put("数电票号码,全电发票号码", "eleInvoiceNo");
        INVOICE_DEDUCT_MAPPING.put("发票代码", "invoiceCode");
        INVOICE_DEDUCT_MAPPING.put("发票号码", "invoiceNo");
        INVOICE_DEDUCT_MAPPING.put("开票日期*", "invoiceDate");
        INVOICE_DEDUCT_MAPPING.put("金额*", "invoiceAmount");
        INVOICE_DEDUCT_MAPPING.put("票面税额*", "totalTaxAmount");
        INVOICE_DEDUCT_MAPPING.put("有效抵扣税额*", "effectiveTaxAmount");
        INVOICE_DEDUCT_MAPPING.put("购买方识别号*", "buyerTaxNo");
        INVOICE_DEDUCT_MAPPING.put("销售方纳税人名称,销售方纳税人名称*", "salerName");
        INVOICE_DEDUCT_MAPPING.put("销售方纳税人识别号,销售方纳税人识别号*", "salerTaxNo");
        INVOICE_DEDUCT_MAPPING.put("发票来源", "invoiceSource");
        INVOICE_DEDUCT_MAPPING.put("票种*", "invoiceType");
        INVOICE_DEDUCT_MAPPING.put("发票状态", "invoiceStatus");
        INVOICE_DEDUCT_MAPPING.put("勾选时间", "selectTime");
        INVOICE_DEDUCT_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        INVOICE_DEDUCT_MAPPING.put("税款所属期", "taxPeriod");
        INVOICE_DEDUCT_MAPPING.put("勾选认证时间", "selectAuthenticateTime");
        INVOICE_DEDUCT_MAPPING.put("不抵扣原因*", "notDeductibleType");
        INVOICE_DEDUCT_MAPPING.put("红字锁定标志", "redLockFlag");
        INVOICE_DEDUCT_MAPPING.put("业务类型", "businessType");
    }

    /**
     * Gets invoice resolver.
     *
     * @return the invoice resolver
     */
    public static Map<String, String> getInvoiceResolver() {
        // Returns the shared map itself, so a put or remove by one caller changes it for every
        // later caller.
        return INVOICE_DEDUCT_MAPPING;
    }

}

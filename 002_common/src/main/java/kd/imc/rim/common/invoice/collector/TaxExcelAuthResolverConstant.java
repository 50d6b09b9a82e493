/*
 * Holds the header-to-field maps for the two sheets of a tax-confirmation Excel export. Both maps
 * are built once in a static block, keyed by translatable header constants, and are returned by
 * two getters. The invoice sheet maps 18 headers covering identity, dates, amounts, parties,
 * status and tax period. The customs sheet maps 9 headers; it has no invoice-code or seller
 * fields, only a number.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.untrans.RimConstellationUntrans;

/**
 * @Description 统计确认（认证）excel转发票工具类：第一个sheet为发票，第二个sheet为海关缴款书
 */
public class TaxExcelAuthResolverConstant {

    /**
     * Header-to-field mapping of the invoice sheet; a key may list several header spellings
     * joined by a comma.
     */
    private static final Map<String, String> INVOICE_AUTH_MAPPING = new HashMap<>(32);
    /**
     * Header-to-field mapping of the customs payment sheet.
     */
    private static final Map<String, String> CUSTOMS_AUTH_MAPPING = new HashMap<>(16);

    static {
        // Each put is keyed by a header constant, and if two constants held the same text the
        // later put would win; 18 entries stay under the resize threshold of 24 for capacity 32 at
        // the 0.75 load factor.
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_100, "salerTaxNo");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_101, "salerName");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_102, "invoiceAmount");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_103, "totalTaxAmount");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_104, "effectiveTaxAmount");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_105, "invoiceType");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_106, "invoiceStatus");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_107, "selectTime");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_108, "invoiceRiskLevel");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_109, "taxPeriod");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_110, "seq");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_111, "invoiceSource");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_112, "eleInvoiceNo");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_113, "invoiceCode");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_114, "invoiceNo");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_115, "invoiceDate");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_116, "buyerTaxNo");
        INVOICE_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_117, "buyerName");

        // The customs sheet reuses the invoice field names for its columns, e.g. its number column
        // maps to invoiceNo; 9 entries stay under the threshold of 12 for capacity 16.
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_118, "seq");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_119, "invoiceNo");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_120, "invoiceDate");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_121, "totalTaxAmount");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_122, "effectiveTaxAmount");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_123, "selectTime");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_124, "buyerTaxNo");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_125, "taxPeriod");
        CUSTOMS_AUTH_MAPPING.put(RimConstellationUntrans.TaxExcelAuthResolverConstant_126, "buyerName");
    }

    public static Map<String, String> getInvoiceResolver() {
        // Returns the shared static map itself, so a change made by one caller is seen by every
        // later caller.
        return INVOICE_AUTH_MAPPING;
    }

    public static Map<String, String> getCustomsInvoiceResolver() {
        // Shares its map with callers in the same way as the invoice getter.
        return CUSTOMS_AUTH_MAPPING;
    }
}

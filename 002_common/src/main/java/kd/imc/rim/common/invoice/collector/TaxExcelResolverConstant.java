/*
 * Maps the Chinese column headers of an exported invoice spreadsheet to field names, with one
 * table for the invoice header sheet and one for the goods detail sheet. The static block fills
 * both tables once when the class loads, and each getter returns its table directly. The same
 * header text can map to different fields depending on the table, so a caller must pick the table
 * that matches the sheet being read.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 发票excel解析类
 */
public class TaxExcelResolverConstant {

    private static final Map<String, String> VAT_ELE_ORDINARY_MAPPING = new HashMap<>(8);
    private static final Map<String, String> VAT_ELE_ORDINARY_ITEM_MAPPING = new HashMap<>(8);

    static {
        VAT_ELE_ORDINARY_MAPPING.put("序号", "seq");
        VAT_ELE_ORDINARY_MAPPING.put("发票代码", "invoiceCode");
        VAT_ELE_ORDINARY_MAPPING.put("发票号码", "invoiceNo");
        // This key holds both header spellings joined by a comma, so a lookup by either spelling
        // alone will not match.
        VAT_ELE_ORDINARY_MAPPING.put("数电票号码,全电发票号码", "eleInvoiceNo");
        VAT_ELE_ORDINARY_MAPPING.put("销方识别号", "salerTaxNo");
        VAT_ELE_ORDINARY_MAPPING.put("销方名称", "salerName");
        VAT_ELE_ORDINARY_MAPPING.put("购方识别号", "buyerTaxNo");
        VAT_ELE_ORDINARY_MAPPING.put("购买方名称", "buyerName");
        VAT_ELE_ORDINARY_MAPPING.put("开票日期", "invoiceDate");
        VAT_ELE_ORDINARY_MAPPING.put("金额", "invoiceAmount");
        VAT_ELE_ORDINARY_MAPPING.put("税额", "totalTaxAmount");
        VAT_ELE_ORDINARY_MAPPING.put("价税合计", "totalAmount");
        VAT_ELE_ORDINARY_MAPPING.put("发票来源", "invoiceSource");
        VAT_ELE_ORDINARY_MAPPING.put("发票票种", "invoiceType");
        VAT_ELE_ORDINARY_MAPPING.put("发票状态", "invoiceStatus");
        VAT_ELE_ORDINARY_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        VAT_ELE_ORDINARY_MAPPING.put("开票人", "drawer");
        VAT_ELE_ORDINARY_MAPPING.put("备注", "remark");
        VAT_ELE_ORDINARY_MAPPING.put("校验码", "checkCode");
        VAT_ELE_ORDINARY_MAPPING.put("销售方地址、电话", "salerAddressPhone");
        VAT_ELE_ORDINARY_MAPPING.put("销售方开户行及账号", "salerAccount");
        VAT_ELE_ORDINARY_MAPPING.put("购买方地址、电话", "buyerAddressPhone");
        VAT_ELE_ORDINARY_MAPPING.put("购买方开户行及账号", "buyerAccount");
        VAT_ELE_ORDINARY_MAPPING.put("密码区", "cipherArea");
        VAT_ELE_ORDINARY_MAPPING.put("机器编号", "machineNo");
        VAT_ELE_ORDINARY_MAPPING.put("收款人", "payee");
        VAT_ELE_ORDINARY_MAPPING.put("复核人", "reviewer");
        // In the detail-sheet table the row number becomes xh rather than seq. The invoice
        // identity columns that follow repeat the header table's mappings, so each detail row
        // carries the same identifying fields as its invoice.
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("序号", "xh");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票代码", "invoiceCode");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票号码", "invoiceNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("数电票号码,全电发票号码", "eleInvoiceNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("销方识别号", "salerTaxNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("销方名称", "salerName");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("购方识别号", "buyerTaxNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("购买方名称", "buyerName");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("开票日期", "invoiceDate");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税收分类编码", "goodsCode");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("货物或应税劳务名称", "goodsName");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("规格型号", "specModel");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("单位", "unit");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("数量", "num");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("单价", "unitPrice");
        // The header text is the same as in the header table, but here 金额 is the line amount
        // detailAmount rather than invoiceAmount, and 税额 below likewise becomes taxAmount instead
        // of totalTaxAmount.
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("金额", "detailAmount");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税率", "taxRate");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税额", "taxAmount");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("价税合计", "totalAmount");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票来源", "invoiceSource");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票票种", "invoiceType");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票状态", "invoiceStatus");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("开票人", "drawer");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("备注", "remark");
    }

    /**
     * Gets invoice resolver.
     *
     * @return the invoice resolver
     */
    public static Map<String, String> getInvoiceResolver() {
        // Returns the header-sheet map itself, not a copy, so changes made through it are seen by
        // every caller.
        return VAT_ELE_ORDINARY_MAPPING;
    }

    /**
     * Gets invoice resolver item.
     *
     * @return the invoice resolver item
     */
    public static Map<String, String> getInvoiceResolverItem() {
        // Returns the detail-sheet map itself, shared in the same way as the header map.
        return VAT_ELE_ORDINARY_ITEM_MAPPING;
    }
}

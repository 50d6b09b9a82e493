/*
 * Converts a withholding tax record, given as a map of column values, into the invoice query JSON.
 * setMainField adds nothing beyond the inherited behaviour, and setDetailField lets the inherited
 * code fill the common keys before writing invoice number, date, party names, tax numbers and
 * amounts from the record's columns.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 *
 * 代扣代缴处理类
 */
public class WithHoldConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));

        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));

        // buyer_tax_no is written to both invoiceCode and buyerTaxNo.
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));

        // amount takes invoice_amount and taxAmount takes total_tax_amount; neither falls back to
        // another column when empty.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
    }

}

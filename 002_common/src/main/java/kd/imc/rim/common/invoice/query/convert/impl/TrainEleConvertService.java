/*
 * Turns one stored railway e-ticket record, passed as a map of column names to values, into the
 * JSON shape the invoice query returns, on top of the common keys the inherited converter fills.
 * setMainField copies status, file and header columns, then looks up the rim_invoice row with the
 * same serial number and lets its deduction flag, effective tax amount and original time take
 * precedence. setDetailField copies the ticket columns, often writing one column under several
 * keys, and falls back to an alternative column when the preferred one is missing. Both methods
 * call the inherited version first, so any key written here replaces one it set.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 *
 * @Description: 铁路电子客票转换
 */
public class TrainEleConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        // 验证状态
        result.put("checkStatus", fileObject.get("check_status"));
        // 抵扣用途
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // Provisional: when a rim_invoice row matches the serial number, this is overwritten below
        // with that row's raw value, even if that value is empty.
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        // 文件名
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // 页码
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        // 发票状态
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        // 抵扣标识
        // 为空时默认 0
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // A null or empty flag becomes "0"; for example, a record with no deduction_flag yields
        // "0" unless the main table supplies a non-empty flag.
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        // 抬头中信息
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        // Tax numbers for both parties come from the unified social credit code columns.
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
        // 原始时间
        // 取主表 deduction_flag, effective_tax_amount, original_time
        String serialNo = result.getString("serialNo");
        QFilter rimFilter = new QFilter("serial_no", "=", serialNo);
        // Only the three listed columns are selected, so obj carries no other fields.
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice",
            "deduction_flag, effective_tax_amount, original_time", new QFilter[] {rimFilter});

        // With no matching row, originalTime stays unset and the flag and amount taken from the
        // record are kept.
        if (obj != null) {
            // 金额和时间在主表
            result.put("originalTime", obj.get("original_time"));
            // These are raw field values, not strings; an empty main-table deductionFlag keeps the
            // flag taken above.
            if (StringUtils.isNotEmpty(obj.getString("deduction_flag"))) {
                result.put("deductionFlag", obj.get("deduction_flag"));
            }
            // Unlike the flag, this replaces the record's amount whenever a row exists, whatever
            // the row holds.
            result.put("effectiveTaxAmount", obj.get("effective_tax_amount"));
        }
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));

        // Several columns are written under two or three keys (invoice_date as invoiceDate and
        // issueDate, business_type twice, travel_date twice), so callers reading either name see
        // the same value.
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));

        result.put("businessType", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
        result.put("typeOfBusiness", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));

        result.put("departureStation", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));
        result.put("destinationStation", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));

        // 车次
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));

        // 乘车时间
        result.put("trainTime", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
        result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));


        // 座位等级
        result.put("seatLevel", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        // seat_level feeds seatLevel, seat and seatgrade, while the separate seat column goes to
        // seatNo further down.
        result.put("seat", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        result.put("seatgrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        // 总金额
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // 电子客票号码
        result.put("eleTicketNumber", DynamicObjectUtil.fieldToString(fileObject.get("ele_ticket_number")));
        // 身份证号
        result.put("idNumber", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
        // 乘车人姓名
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        // 明细金额
        result.put("detailAmount", DynamicObjectUtil.fieldToString(fileObject.get("detail_amount")));

        // 税率
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));

        // 增值税税额明细中的税额字段
        // 旧字段为 total_tax_amount
        Object taxAmount = fileObject.get("tax_amount");
        // The fallback applies only when tax_amount is absent or null; an empty-string tax_amount
        // is kept and total_tax_amount is not consulted.
        if (taxAmount == null) {
            taxAmount = fileObject.get("total_tax_amount");
        }
        result.put("taxAmount", DynamicObjectUtil.fieldToString(taxAmount));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        result.put("departureStationPhonics", DynamicObjectUtil.fieldToString(fileObject.get("departure_station_phonics")));
        result.put("destinationStationPhonics", DynamicObjectUtil.fieldToString(fileObject.get("destin_station_phonics")));
        result.put("departureTime", DynamicObjectUtil.fieldToString(fileObject.get("departure_time")));
        result.put("carriage", DynamicObjectUtil.fieldToString(fileObject.get("carriage")));
        result.put("seatNo", DynamicObjectUtil.fieldToString(fileObject.get("seat")));
        result.put("airConditCharacteristics", DynamicObjectUtil.fieldToString(fileObject.get("air_condi_characteristics")));
        // The buyer and seller columns read in setMainField are written again here under longer
        // key names, next to the address, phone and bank columns that only the detail carries.
        result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("purchaserUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
        result.put("purchaserAddressPhoneNum", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_addr_phone_num")));
        result.put("purchaserDepositBankAccNum", DynamicObjectUtil.fieldToString(fileObject.get("purc_deposit_bank_acc")));

        result.put("sellerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
        result.put("sellerUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
        result.put("sellerAddressPhoneNum", DynamicObjectUtil.fieldToString(fileObject.get("seller_addr_phone_num")));
        result.put("sellerDepositBankAndAccountNum", DynamicObjectUtil.fieldToString(fileObject.get("seller_deposit_bank_acc")));

        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        //下面属于特殊情况的处理 返回值可能不一致
        String invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount"));
        // This check treats an empty string like null; for example, with invoice_amount empty,
        // invoiceAmount takes the same string as detailAmount above.
        if (kd.imc.rim.common.utils.StringUtils.isEmpty(invoiceAmount)) {
            // 没有价税合计时取明细金额
            invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("detail_amount"));
        }
        result.put("invoiceAmount", invoiceAmount);
    }
}

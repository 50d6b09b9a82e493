/*
 * Entry points for invoice collection. checkInvoice only checks. checkAndSaveInvoice checks and
 * stores, and it can return an invoice already in the pool without checking. Both resolve the
 * organization from the business parameters, call SimplyCheckService and convert its CheckResult
 * to JSON. addCustomField copies the configured extra parameters for the collection page.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票收集：查验、查验保存，采集页面的扩展参数
 */
public class InvoiceCollectService {

    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount,
            String checkCode, JSONObject businessParam) {
        // The single amount serves both as the check amount and as the total including tax; the
        // third argument of the check call is null.
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, invoiceAmount);
        CheckResult result = SimplyCheckService.checkInvoice(checkParam, getOrgId(businessParam), null);
        return (JSONObject) JSONObject.toJSON(result);
    }

    /**
     * 查验并保存；unChangedFlag 为 true 且发票已在发票池时直接返回已有发票
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoiceData, Boolean unChangedFlag) {
        // The lookup matches on invoice code and number only and returns the first invoice found.
        if (Boolean.TRUE.equals(unChangedFlag)) {
            JSONObject condition = new JSONObject();
            condition.put("invoiceCode", invoiceData.getString("invoiceCode"));
            condition.put("invoiceNo", invoiceData.getString("invoiceNo"));
            List<String> serials = InvoiceQueryService.querySerialByCondition(condition);
            if (!serials.isEmpty()) {
                return ResultContant.createSuccessJSONObject(InvoiceQueryService.queryInvoiceJson(serials).getJSONObject(0));
            }
        }
        // The check amount is read from invoiceMoney, invoiceAmount or totalAmount, and the total
        // from totalAmount or invoiceAmount.
        BigDecimal money = CommonUtils.getJsonValue(invoiceData, BigDecimal.class, "invoiceMoney", "invoiceAmount", "totalAmount");
        CheckParam checkParam = new CheckParam(invoiceData.getString("invoiceCode"), invoiceData.getString("invoiceNo"),
                invoiceData.getLong("invoiceType"), invoiceData.getString("invoiceDate"), money, invoiceData.getString("checkCode"),
                CommonUtils.getJsonValue(invoiceData, BigDecimal.class, "totalAmount", "invoiceAmount"));
        JSONObject businessParam = invoiceData.getJSONObject("businessParam");
        // A present businessParam is passed as is, since JSONObject is a Map; a missing one
        // becomes an empty map.
        Map<String, Object> busiParams = businessParam == null ? new HashMap<>(2) : businessParam;
        CheckResult result = SimplyCheckService.checkInvoiceAndSave(checkParam, getOrgId(businessParam), null, busiParams);
        return (JSONObject) JSONObject.toJSON(result);
    }

    private static long getOrgId(JSONObject businessParam) {
        // orgId is preferred over org_id; a value that is not positive, e.g. "0", falls back to
        // the organization of the current request context.
        long orgId = businessParam == null ? 0L
                : BigDecimalUtil.transDecimal(StringUtils.defaultIfEmpty(businessParam.getString("orgId"), businessParam.getString("org_id"))).longValue();
        return orgId > 0 ? orgId : RequestContext.get().getOrgId();
    }

    /**
     * 采集页面的扩展参数：配置 rim_fpzs_custom_field 下的键值，覆盖页面同名参数
     */
    public Map<String, Object> addCustomField(AbstractFormPlugin plugin) {
        // A new HashMap is returned, so callers can add keys without changing the map the
        // configuration helper returned.
        return new HashMap<>(ImcConfigUtil.getValue("rim_fpzs_custom_field"));
    }
}

/*
 * Picks a check service from configuration and runs an invoice check, and can save a successful
 * result as an invoice. checkInvoice fills the org id and tax number into the parameter's
 * extension map and then delegates. checkInvoiceAndSave calls it and turns the returned data into
 * a JSON invoice. It then merges in the business parameters and org id and saves through the save
 * service chosen by invoice type. A failed check is returned unchanged, and an unsupported invoice
 * type turns the result into a parameter error.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.impl.AwsCheckService;
import kd.imc.rim.common.invoice.checknew.impl.LqCheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 查验入口：按参数 rim_recog_check.check_service（lq 走乐企查验，其余走发票云查验）选择查验服务
 */
public class SimplyCheckService {

    private static final Log logger = LogFactory.getLog(SimplyCheckService.class);

    public static CheckService getCheckService() {
        // The configuration is read on every call, so a changed value takes effect at the next
        // check. The comparison ignores case, and any other value, or none, selects
        // AwsCheckService.
        String checkService = ImcConfigUtil.getValue("rim_recog_check").get("check_service");
        return "lq".equalsIgnoreCase(checkService) ? new LqCheckService() : new AwsCheckService();
    }

    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        Map<String, Object> extMap = checkParam.getExtMap();
        // A new map is attached to the parameter so that the following writes reach the check
        // service.
        if (extMap == null) {
            extMap = new HashMap<>(4);
            checkParam.setExtMap(extMap);
        }
        // An orgId already in the map wins over the argument.
        extMap.putIfAbsent("orgId", orgId);
        // The taxNo argument is used only when the map has no tax number. If the argument is empty
        // too, the tax number is looked up from the org. The cast expects any stored taxNo to be a
        // String.
        if (StringUtils.isEmpty((String) extMap.get("taxNo"))) {
            extMap.put("taxNo", StringUtils.isEmpty(taxNo) ? TenantUtils.getTaxNoByOrgId(orgId) : taxNo);
        }
        return getCheckService().checkInvoice(checkParam);
    }

    /**
     * 查验成功的发票入库，结果 data 为入库后的发票 json
     */
    public static CheckResult checkInvoiceAndSave(CheckParam checkParam, Long orgId, String taxNo,
            Map<String, Object> busiParams) {
        CheckResult result = checkInvoice(checkParam, orgId, taxNo);
        // A null result or a non-success code goes back to the caller as it is, and nothing is
        // saved.
        if (result == null || !ErrorType.SUCCESS.getCode().equals(result.getErrcode())) {
            return result;
        }
        // Serializing and parsing again copies the check data into a new JSONObject, whatever type
        // the data object has.
        JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(result.getData()));
        // A check that reports no status is recorded as status "1".
        if (StringUtils.isEmpty(invoice.getString("checkStatus"))) {
            invoice.put("checkStatus", "1");
        }
        // The return value is ignored, so only changes made to the invoice object itself take
        // effect.
        ConvertFieldUtil.getStandardInvoice(invoice);
        if (busiParams != null) {
            // Business parameters overwrite keys of the same name that came from the check data.
            invoice.putAll(busiParams);
        }
        // org_id is written after the business parameters, so they cannot override it.
        invoice.put("org_id", orgId);
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
        // A type with no save service keeps the check data in the result but replaces the code
        // with PARAM_ERROR.
        if (saveService == null) {
            logger.info("发票类型不支持入库：{}", invoice.getString("invoiceType"));
            result.setErrcode(ErrorType.PARAM_ERROR.getCode());
            result.setDescription(ResManager.loadKDString("发票类型不支持保存", "SimplyCheckService_0", "imc-rim-common"));
            return result;
        }
        // On success the data becomes whatever the save service returns for the invoice.
        result.setData(saveService.save(invoice));
        return result;
    }
}

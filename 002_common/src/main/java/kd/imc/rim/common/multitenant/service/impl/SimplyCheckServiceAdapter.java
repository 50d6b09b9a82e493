/*
 * Checks an invoice and saves it, either through MultiTenantService.doPost or through the static
 * SimplyCheckService.checkInvoiceAndSave, as isMultiTenant() decides.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.service.SimplyCheckService;

/**
 * 代理类
 */
public class SimplyCheckServiceAdapter {

    /**
     * 查验发票并保存
     *
     * @param checkParam 查验参数
     * @param orgId      企业id
     * @param taxNo      纳税人识别号
     * @param busiParams 业务参数
     * @return CheckResult
     */
    public static CheckResult checkInvoiceAndSave(CheckParam checkParam, Long orgId, String taxNo, Map<String, Object> busiParams) {

        MultiTenantService multiTenantService = new MultiTenantService();
        if (multiTenantService.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("checkParam", checkParam);
            reqParams.put("orgId", orgId);
            reqParams.put("taxNo", taxNo);
            reqParams.put("busiParams", busiParams);

            JSONObject result = (JSONObject) multiTenantService.doPost("SimplyCheckServiceOpenApiImpl", "checkInvoiceAndSave",
                    reqParams);

            // Only a reply whose errcode is exactly "0000" is converted: the whole reply is
            // written back to JSON text and bound to CheckResult field by field. A null reply or
            // any other code makes the method return null with no error detail, so callers must
            // handle null in multi-tenant mode.
            if (result != null && "0000".equals(result.getString("errcode"))) {
                return JSONObject.parseObject(result.toJSONString(), CheckResult.class);
            }
            return null;
        }

        return SimplyCheckService.checkInvoiceAndSave(checkParam, orgId, taxNo, busiParams);
    }
}

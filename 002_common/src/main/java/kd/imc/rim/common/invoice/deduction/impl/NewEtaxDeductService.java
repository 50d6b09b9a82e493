/*
 * Extends the HTTP channel service for dkType 4 with operations that ChannelDeductService does not
 * implement: changing the tax period, applying for and downloading full invoice sets and invoice
 * files, and agricultural invoice handling and download. Each is a plain invoke under its own
 * name. Only changeTaxperiod does more, caching the returned period after a successful call.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 新电子税局通道的抵扣接口：另有变更属期、全量发票申请与下载、发票文件、农产品处理
 */
public class NewEtaxDeductService extends ChannelDeductService {

    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "4";
    }

    /**
     * 变更成功后缓存通道返回的所属税期
     */
    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        JSONObject result = invoke("changeTaxperiod", bodyJson);
        // The period is cached only when the call succeeded and data holds skssq; the result is
        // returned in every case.
        JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        if (data != null && data.getString("skssq") != null) {
            // Cached under the request's taxNo, not under any tax number in the response.
            DeductionConstant.cacheSkssq(bodyJson.getString("taxNo"), data.getString("skssq"));
        }
        return result;
    }

    @Override
    public JSONObject applyFullInvoice(JSONObject bodyParam) {
        return invoke("applyFullInvoice", bodyParam);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject bodyParam) {
        return invoke("downFullInvoice", bodyParam);
    }

    @Override
    public JSONObject applyInvoiceFile(JSONObject paramDto) {
        return invoke("applyInvoiceFile", paramDto);
    }

    @Override
    public JSONObject downInvoiceFile(JSONObject paramDto) {
        return invoke("downInvoiceFile", paramDto);
    }

    @Override
    public JSONObject agricInvoiceHandle(JSONObject data) {
        return invoke("agricInvoiceHandle", data);
    }

    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject data) {
        return invoke("agricInvoiceHandleQuery", data);
    }

    @Override
    public JSONObject applyDownAgricInvoice(JSONObject param) {
        return invoke("applyDownAgricInvoice", param);
    }

    @Override
    public JSONObject downAgricInvoice(JSONObject param) {
        return invoke("downAgricInvoice", param);
    }
}

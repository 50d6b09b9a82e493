/*
 * Keeps every NewEtaxDeductService operation, changeTaxperiod's caching included, but replaces the
 * transport. Instead of HTTP, each call goes through LqConvertUtil to DeductApiService, with the
 * operation name as api_type.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企通道的抵扣接口：与新电子税局通道的接口相同，经 bdm 微服务 DeductApiService 调用，api_type 为接口名
 */
public class LqDeductService extends NewEtaxDeductService {

    public LqDeductService(Long orgId) {
        super(orgId);
        // Overwrites the dkType 4 that the parent constructor set.
        this.dkType = "5";
    }

    @Override
    protected JSONObject invoke(String api, JSONObject param) {
        // Copies the request and adds api_type and nsrsbh, taken from taxNo; the caller's
        // top-level JSON is not changed.
        JSONObject lqParam = new JSONObject();
        lqParam.putAll(param);
        lqParam.put("api_type", api);
        lqParam.put("nsrsbh", param.getString("taxNo"));
        try {
            return LqConvertUtil.invokeService(lqParam, "DeductApiService");
        } catch (MsgException e) {
            // A MsgException becomes error JSON with its code and message, so callers get a result
            // instead of the exception.
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
    }
}

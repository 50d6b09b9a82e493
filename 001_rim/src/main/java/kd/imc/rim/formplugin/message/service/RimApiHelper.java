/*
 * Converts in both directions between the platform ApiResult and the {errcode, description, data}
 * map returned by the message microservice.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;

public class RimApiHelper {

    /**
     * {errcode, description, data} 转为 ApiResult，errcode为0000时成功
     */
    public static ApiResult convertApiResult(JSONObject result) {
        // A null response becomes a failure result built from ErrorType.FAIL.
        if (result == null) {
            return ApiResult.fail(ErrorType.FAIL.getName(), ErrorType.FAIL.getCode());
        }
        ApiResult apiResult = new ApiResult();
        // ResultContant.isSuccess decides success, and errcode, description and data are copied
        // across unchanged.
        apiResult.setSuccess(ResultContant.isSuccess(result));
        apiResult.setErrorCode(result.getString("errcode"));
        apiResult.setMessage(result.getString("description"));
        apiResult.setData(result.get("data"));
        return apiResult;
    }

    /**
     * ApiResult 转为微服务返回的 {errcode, description, data}
     */
    public static Map<String, Object> toMsResult(ApiResult result) {
        Map<String, Object> map = new HashMap<>(4);
        String errcode = result.getErrorCode();
        // A missing error code is filled in from the success flag, so the map always has an
        // errcode: SUCCESS's code when successful, otherwise FAIL's code.
        if (errcode == null) {
            errcode = result.getSuccess() ? ErrorType.SUCCESS.getCode() : ErrorType.FAIL.getCode();
        }
        map.put("errcode", errcode);
        map.put("description", result.getMessage());
        map.put("data", result.getData());
        return map;
    }
}

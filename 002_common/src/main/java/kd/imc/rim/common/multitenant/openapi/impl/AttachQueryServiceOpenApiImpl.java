/*
 * Answers open-API calls for invoice attachments: doBusiness dispatches on the request's method
 * name, and the only supported name reads a serial number from a map parameter and returns the
 * attachment array that AttachQueryService builds for it, wrapped as a success.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class AttachQueryServiceOpenApiImpl extends FpzsOpenApiService {
    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();
        // Switching on a null method name throws NullPointerException; any other unknown name
        // fails with the localized message, its %s filled with that name.
        switch (method){
            case "getAttachsMapByInvoiceSerialNo": return  getAttachsMapByInvoiceSerialNo(request);
            default: return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common"), request.getReqMethod()));
        }
    }

    public ApiResult getAttachsMapByInvoiceSerialNo(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        AttachQueryService service = new AttachQueryService();
        JSONArray result = service.getAttachsMapByInvoiceSerialNo(serialNo);
        return ApiResult.success(result);
    }
}

/*
 * Handles a remote open-API request by dispatching on its method name. Only "updateInvoiceFile" is
 * handled: it reads fileHash and serialNo from the parameter map, passes them to a new
 * SnapshotService, and wraps the returned JSON in a success result. Any other method name returns
 * a failure result that includes that name.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

/**
 * @Description 更新发票文件
 **/
public class SnapshotServiceOpenApiImpl extends FpzsOpenApiService {



        @Override
        public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
            String method = request.getReqMethod();
            switch (method) {

                case "updateInvoiceFile":
                    return updateInvoiceFile(request);

                default:
                    return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common"), request.getReqMethod()));
            }
        }


    /**
     * 远端调用更新发票文件
     *
     * @param request 请求参数 fileHash,serialNo
     * @return 更新结果
     */
    public ApiResult updateInvoiceFile(FpzsServiceOpenApiRequest request) {


        // The parameter must be a Map. Anything else, including null, is rejected here before any
        // cast is attempted.
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }

        Map<String, Object> reqParams = (Map<String, Object>) obj;
        // A missing key is passed on to SnapshotService as null.
        String fileHash = (String)reqParams.get("fileHash");
        String serialNo = (String)reqParams.get("serialNo");


        JSONObject result = new SnapshotService().updateInvoiceFile(fileHash,serialNo);
        return ApiResult.success(result);
    }
}

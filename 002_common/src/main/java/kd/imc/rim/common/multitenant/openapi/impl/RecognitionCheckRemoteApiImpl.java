/*
 * Lets business documents run invoice recognition and verification on a file through the open API,
 * without consulting the request's method name. doBusiness rejects a null parameter and requires
 * non-empty fileUrl and fileName. It then enriches the optional businessParam and customParam maps
 * with the internal user and organisation ids resolved from the request's user and org numbers.
 * Finally it runs a RecognitionCheckTask under the current RequestContext and wraps the JSON
 * result. Failures it detects come back as ApiResult.fail with ErrorType.FAIL's code.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * @description:供单据调用识别接口
 */
public class RecognitionCheckRemoteApiImpl extends FpzsOpenApiService {

    protected static final Log logger = LogFactory.getLog(RecognitionCheckRemoteApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        logger.info("RecognitionCheckRemoteApiImpl doBusiness param:{}", reqParam);
        if (reqParam == null) {
            return ApiResult.fail(ResManager.loadKDString("请求参数为空", "RecognitionCheckRemoteApiImpl_0",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        // No instanceof check comes before this cast, so any non-null parameter is assumed to be a
        // Map.
        Map<String, Object> map = (Map<String, Object>) reqParam;
        if (!validateParam(map)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数错误", "RecognitionCheckRemoteApiImpl_1",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        String fileUrl = (String) map.get("fileUrl");
        String fileName = (String) map.get("fileName");
        String pageId = (String) map.get("pageId");
        String source = (String) map.get("source");

        JSONObject businessParam = null;
        Object businessParamObj = map.get("businessParam");
        MultiTenantService multiTenantService = new MultiTenantService();
        // The resolved user id is written into the caller's own businessParam object, which must
        // be a JSONObject for the cast to pass.
        if (businessParamObj != null) {
            businessParam = (JSONObject) businessParamObj;
            String reqUerNumber = request.getReqUerNumber();
            businessParam.put(InvoiceSaveConstant.OPERATE_USER_ID, multiTenantService.getUserId(reqUerNumber));
        }
        Map<String, Object> customParam = null;
        Object customParamObj = map.get("customParam");
        // customParam is likewise changed in place, gaining an orgId looked up from the request's
        // organisation number.
        if (customParamObj != null) {
            customParam = (Map<String, Object>) customParamObj;
            String reqOrgNumber = request.getReqOrgNumber();
            customParam.put("orgId", multiTenantService.getOrgId(reqOrgNumber));
        }

        RecognitionCheckTask task = new RecognitionCheckTask(RequestContext.get(), source, pageId, businessParam, customParam, fileUrl, fileName);
        // Only exceptions from execute are caught, logged and turned into a failure result; the
        // task is constructed before the try.
        try {
            JSONObject invoiceResult = task.execute();
            return ApiResult.success(invoiceResult);
        } catch (Exception e) {
            logger.info("RecognitionCheckRemoteService RecognitionCheckTask请求失败:", e);
            return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
    }

    /**
     * Both file fields must be non-empty strings. pageId and source are not checked and may reach
     * the task as null.
     */
    private boolean validateParam(Map<String, Object> map) {
        String fileUrl = (String) map.get("fileUrl");
        String fileName = (String) map.get("fileName");
        if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName)) {
            return false;
        }
        return true;
    }

}

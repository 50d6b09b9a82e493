/*
 * Runs invoice verification with saving through the open API, handling only the method
 * checkInvoiceAndSave. The Map parameter supplies a check description converted to CheckParam, an
 * optional orgId that falls back to the current context's organisation, a tax number and business
 * parameters. All of these go to SimplyCheckService.checkInvoiceAndSave, whose CheckResult is
 * returned in ApiResult.success.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.service.SimplyCheckService;

public class SimplyCheckServiceOpenApiImpl extends FpzsOpenApiService {

    private static final Log logger = LogFactory.getLog(SimplyCheckServiceOpenApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        // Comparing from the literal lets a null method name fall through to the failure instead
        // of throwing.
        if("checkInvoiceAndSave".equals(request.getReqMethod())) {
            return checkInvoiceAndSave(request);
        }
        return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s",
                "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
    }




    /**
     * 发票收集服务-查验保存
     */

    public ApiResult checkInvoiceAndSave(FpzsServiceOpenApiRequest request) {
        // 自己拆分参数
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1",
                    "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>) obj;

        //1.根据提供的发票代码号码,连接查验平台，验证该发票是否合法，并查询返回该发票信息。
        JSONObject checkParamObj = (JSONObject) reqParams.get("checkParam");
        // The JSON object is round-tripped through its text form to bind it to CheckParam fields;
        // a missing checkParam key makes toJSONString throw NullPointerException.
        CheckParam checkParam = JSONObject.parseObject(checkParamObj.toJSONString(), CheckParam.class);
        //1.1获取orgId的两种方法
        Object orgIdParam = reqParams.get("orgId");
        long orgId = RequestContext.get().getOrgId();
        if(orgIdParam!=null) {
            // Concatenating with an empty string accepts numbers and numeric strings alike, so
            // Integer 1001 and "1001" both become 1001L; non-numeric text throws
            // NumberFormatException.
            orgId = Long.parseLong(orgIdParam+"");
        }
        String taxNo = (String) reqParams.get("taxNo");
        Map<String, Object> busiParams = (Map<String, Object>) reqParams.get("busiParams");
        CheckResult result = SimplyCheckService.checkInvoiceAndSave(checkParam, orgId, taxNo, busiParams);
        return ApiResult.success(result);
    }
}

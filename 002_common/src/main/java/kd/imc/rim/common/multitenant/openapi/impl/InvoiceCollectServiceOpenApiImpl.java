/*
 * Exposes invoice collection through the open API. doBusiness dispatches on the method name to
 * either a verification call or a verify-and-save call. Each call requires a Map parameter, casts
 * individual entries to the exact types InvoiceCollectService takes and returns its JSON result
 * inside ApiResult.success. A non-Map parameter or an unknown method name yields a localized
 * failure.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

/**
 * 发票信息收集服务
 */
public class InvoiceCollectServiceOpenApiImpl extends FpzsOpenApiService {

    private static final Log logger = LogFactory.getLog(InvoiceCollectServiceOpenApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();

        // A null method name makes this switch throw NullPointerException before any handler runs.
        switch (method) {
            case "checkInvoice":
                return checkInvoice(request);
            case "checkAndSaveInvoice":
                return checkAndSaveInvoice(request);
            default:
                return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s",
                        "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
        }
    }

    /**
     * 发票收集服务-查验发票
     */
    public ApiResult checkInvoice(FpzsServiceOpenApiRequest request) {
        // 自己拆分参数
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1",
                    "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>) obj;
        String invoiceCode = (String) reqParams.get("invoiceCode");
        String invoiceNo = (String) reqParams.get("invoiceNo");
        // These casts need exact runtime types: invoiceType must already be a Long and
        // invoiceAmount a BigDecimal, so an Integer 1 or a Double 10.5 from the caller fails with
        // ClassCastException. Missing keys simply pass null through to the service.
        Long invoiceType = (Long) reqParams.get("invoiceType");
        String date = (String) reqParams.get("date");
        BigDecimal invoiceAmount = (BigDecimal) reqParams.get("invoiceAmount");
        String checkCode = (String) reqParams.get("checkCode");
        // businessParam must be a fastjson JSONObject instance, not just any Map, for this cast to
        // succeed.
        JSONObject businessParam = (JSONObject) reqParams.get("businessParam");

        InvoiceCollectService service = new InvoiceCollectService();
        JSONObject result = service.checkInvoice(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, businessParam);
        return ApiResult.success(result);
    }

    /**
     * 发票收集服务-查验保存
     */

    public ApiResult checkAndSaveInvoice(FpzsServiceOpenApiRequest request) {
        // 自己拆分参数
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1",
                    "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>) obj;
        JSONObject invoiceData = (JSONObject) reqParams.get("invoiceData");
        // unChangedFlag is a boxed Boolean, so an absent key reaches the service as null rather
        // than false.
        Boolean unChangedFlag = (Boolean) reqParams.get("unChangedFlag");


        InvoiceCollectService service = new InvoiceCollectService();
        JSONObject result = service.checkAndSaveInvoice(invoiceData, unChangedFlag);
        return ApiResult.success(result);
    }
}

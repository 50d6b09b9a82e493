/*
 * Exposes invoice image viewing operations through the open API. doBusiness routes on the
 * request's method name to one of two handlers. Each handler checks that the request parameter is
 * a Map, pulls out string fields, delegates to a freshly created FpzsViewInvoiceService and wraps
 * the answer in ApiResult.success. An unknown method name gets a localized failure that echoes the
 * name back.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsViewInvoiceService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 影像查看服务类
 */
public class FpzsViewInvoiceServiceOpenApiImpl extends FpzsOpenApiService {


    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();

        // Switching on a String throws NullPointerException when the method name is null, so
        // callers must set it; matching is exact and case sensitive.
        switch (method) {
            case "existInvoiceUrl":
                return existInvoiceUrl(request);
            case "getInvoiceDynamicObject":
                return getInvoiceDynamicObject(request);
            default:
                return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s",
                        "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
        }
    }

    /**
     * Answers whether the given OFD or PDF address is known to the view service. Either key may be
     * absent, in which case null is passed on, while a non-String value fails the cast with
     * ClassCastException.
     */
    public ApiResult existInvoiceUrl(FpzsServiceOpenApiRequest request) {
        // 自己拆分参数
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1",
                    "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>) obj;
        String ofdUrl = (String) reqParams.get("ofdUrl");
        String pdfUrl = (String) reqParams.get("pdfUrl");

        FpzsViewInvoiceService service = new FpzsViewInvoiceService();
        boolean result = service.existInvoiceUrl(ofdUrl, pdfUrl);
        return ApiResult.success(result);
    }

    public ApiResult getInvoiceDynamicObject(FpzsServiceOpenApiRequest request) {
        // 自己拆分参数
        Object obj = request.getReqParam();
        if (!(obj instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1",
                    "imc-rim-common", new Object[0]));
        }
        Map<String, Object> reqParams = (Map<String, Object>) obj;
        String entity = (String) reqParams.get("entity");
        String serialNo = (String) reqParams.get("serialNo");
        String selectProperties = (String) reqParams.get("selectProperties");

        FpzsViewInvoiceService service = new FpzsViewInvoiceService();
        DynamicObject result = service.getInvoiceDynamicObject(entity, serialNo, selectProperties);
        // The same entity name that selected the record is passed to the serializer, so the string
        // is built against that entity's fields.
        return ApiResult.success(DynamicObjectUtil.dynamicObjectToString(result, entity));
    }
}

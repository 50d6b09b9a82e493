/*
 * Serves the invoice list through the open API. doBusiness routes on the method name to one of two
 * handlers. The query handler fetches invoice records via RimInvoiceHelper for a requested entity
 * and returns them serialized with that entity's metadata. The other handler removes one invoice's
 * relation through InvoiceSaveService on behalf of the current user. Each handler needs a Map
 * parameter and reports detected errors as localized failures with ErrorType.FAIL's code.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.helper.RimInvoiceHelper;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

/**
 *发票列表服务
 *
 */
public class RimInvoiceListServiceOpenApiImpl extends FpzsOpenApiService {
    private static final Log logger = LogFactory.getLog(RimInvoiceListServiceOpenApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String  method= request.getReqMethod();

        // An unrecognized method name is echoed back in the failure message, while a null one
        // makes the switch itself throw NullPointerException.
        switch (method){
            case "queryFpzsInvoiceList":
                return queryFpzsInvoiceList(request);
            case "deleteRelation":
                return deleteRelation(request);
            default:
                return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s。",
                        "RimInvoiceListServiceOpenApiImpl_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
        }
    }

    public ApiResult queryFpzsInvoiceList(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        if (reqParam == null) {
            return ApiResult.fail(ResManager.loadKDString("请求参数为空。", "RimInvoiceListServiceOpenApiImpl_1",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        if (!(reqParam instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数错误。", "RimInvoiceListServiceOpenApiImpl_2",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        Map<String, Object> customParams = (Map<String, Object>) reqParam;
        // entity names the data entity both for the lookup and for the metadata used to serialize
        // the result, so the two stay consistent.
        String entity = (String) customParams.get("entity");

        DynamicObject[] dynamicObjects = RimInvoiceHelper.getRimInvoiceList(entity, customParams);

        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String result = DynamicObjectSerializeUtil.serialize(dynamicObjects, type);

        return ApiResult.success(result);
    }

    public ApiResult deleteRelation(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        // A null parameter fails instanceof and receives the parameter-error message, since this
        // handler has no separate null check.
        if (!(reqParam instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数错误。", "RimInvoiceListServiceOpenApiImpl_2",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        Map<String, Object> customParams = (Map<String, Object>) reqParam;
        // Without primaryKeyValue the call changes nothing and still reports success with an empty
        // string.
        if (customParams.get("primaryKeyValue") != null) {
            try {
                // The cast requires a Long; an Integer would throw ClassCastException inside the
                // try and so return the generic request failure.
                Long primaryKeyValue = (Long) customParams.get("primaryKeyValue");
                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                // The acting user comes from the current RequestContext, not from the request
                // parameters.
                invoiceSaveService.deleteRelation(primaryKeyValue, RequestContext.get().getCurrUserId(), 0L);
                return ApiResult.success("");
            } catch (Exception e) {
                logger.info("RimInvoiceListServiceOpenApiImpl verifyByMainIds exception:", e);
                return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3",
                        "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
            }
        }
        return ApiResult.success("");
    }
}

/*
 * Serves the invoice attachment list through the open API. doBusiness dispatches on the method
 * name to one of two handlers. The query handler loads attachment records through
 * RimAttachListHelper for the requested entity and serializes them with that entity's metadata.
 * The delete handler removes one attachment by primary key via AttachSaveService. Parameters must
 * arrive as a Map, and detected problems are reported as localized failures carrying
 * ErrorType.FAIL's code.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.multitenant.helper.RimAttachListHelper;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

/**
 *发票附件列表服务
 *
 */
public class RimAttachListServiceOpenApiImpl extends FpzsOpenApiService {
    private static final Log logger = LogFactory.getLog(RimAttachListServiceOpenApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String  method= request.getReqMethod();

        switch (method){
            case "queryFpzsAttachList":
                return queryFpzsAttachList(request);
            case "deleteAttach":
                return deleteAttach(request);
            default:
                return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s。",
                        "RimAttachListServiceOpenApiImpl_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
        }
    }

    public ApiResult queryFpzsAttachList(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        if (reqParam == null) {
            return ApiResult.fail(ResManager.loadKDString("请求参数为空。", "RimAttachListServiceOpenApiImpl_1",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        // The null case is handled apart from the non-Map case so that callers get a distinct
        // message for a missing parameter.
        if (!(reqParam instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数错误。", "RimAttachListServiceOpenApiImpl_2",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        Map<String, Object> customParams = (Map<String, Object>) reqParam;
        // The full parameter map, including the entity key itself, is handed to the helper
        // alongside the entity name.
        String entity = (String) customParams.get("entity");

        DynamicObject[] dynamicObjects = RimAttachListHelper.getRimAttachList(entity, customParams);

        // Serializing with the metadata of the same entity keeps the output aligned with the
        // records the helper loaded; the result is returned as a string.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String result = DynamicObjectSerializeUtil.serialize(dynamicObjects, type);

        return ApiResult.success(result);
    }


    /**
     * Deletion is optional: without a primaryKeyValue entry nothing is deleted and the call still
     * succeeds with an empty string. A null parameter fails instanceof and gets the generic
     * parameter error, since there is no separate null check here.
     */
    public ApiResult deleteAttach(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        if (!(reqParam instanceof Map)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数错误。", "RimAttachListServiceOpenApiImpl_2",
                    "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        Map<String, Object> customParams = (Map<String, Object>) reqParam;
        if (customParams.get("primaryKeyValue") != null) {
            try {
                // The key must hold a Long. An Integer such as 5 fails the cast, but because the
                // cast sits inside the try it is caught and reported as a request failure rather
                // than escaping.
                Long primaryKeyValue = (Long) customParams.get("primaryKeyValue");
                AttachSaveService.deleteAttach(primaryKeyValue);
                return ApiResult.success("");
            } catch (Exception e) {
                logger.info("RimAttachListServiceOpenApiImpl verifyByMainIds exception:", e);
                return ApiResult.fail(ResManager.loadKDString("请求失败。", "RimAttachListServiceOpenApiImpl_3",
                        "imc-rim-common", new Object[0]), ErrorType.FAIL.getCode());
            }
        }
        return ApiResult.success("");
    }
}

/*
 * Main open-API entry for invoice collection, mapping each method name onto FpzsLocalService. A
 * few names have dedicated handlers. Most are sent to common, which finds a public method of
 * FpzsLocalService by reflection using the name and the kind of its first parameter, invokes it on
 * a new instance, and converts the returned map into an ApiResult through createApiResult.
 * Reflection failures are caught in doBusiness and turned into failure results, and no state is
 * shared between calls except the push-data cache read by getFpzsPushData.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.utils.CacheHelper;

public class FpzsServiceOpenApiImpl extends FpzsOpenApiService {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();

        try {
            // A null method name throws NullPointerException from this switch; the catch blocks
            // below handle only reflection exceptions.
            switch (method) {
                case "save":
                    return save(request);
                case "queryFile":
                    return queryFile(request);
                case "recognitionCheck":
                    return recognitionCheck(request);
                case "check":
                case "checkNew":
                case "queryCover":
                case "queryVerify":
                case "saveVoucher":
                case "saveVoucherCover":
                case "queryInvoiceAndFile":
                case "queryInvoice":
                case "queryAttach":
                case "editInvoice":
                case "deleteVoucher":
                case "delete":
                case "deleteAttach":
                case "dapVoucherWriteBack":
                case "outInvoiceApply":
                case "outInvoiceDownloadResult":
                case "stopInvoiceDownload":
                    // These names take a JSON object parameter and must match a FpzsLocalService
                    // method whose first parameter is a Map type; the three below use a JSON array
                    // and a List type instead.
                    return common(request, method, "Map");
                case "query":
                    return query(request);
                case "deleteInvoice":
                case "signInvoice":
                case "unSignInvoice":
                    return common(request, method, "List");

                case "eventCode":
                    return eventCode(request);
                case "getFpzsPushData":
                    return getFpzsPushData(request);
                default:
                    // An unlisted name produces a null ApiResult rather than a failure object.
                    return null;
            }
        } catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method is answered with its own message.
            return ApiResult.fail(String.valueOf(e.getTargetException().getMessage()), ErrorType.FAIL.getCode());
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
            // Any other reflection failure becomes error 0023.
            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common"));
            apiResult.setSuccess(false);
            return apiResult;
        }

    }

    private ApiResult common(FpzsServiceOpenApiRequest request, String method, String methodType)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Object param = null;
        // Any methodType other than "Map" is treated as a list, so the parameter is converted to a
        // JSON array.
        if ("Map".equals(methodType)) {
            param = getJSONObject(request.getReqParam());
        } else {
            param = getJSONArray(request.getReqParam());
        }

        Class<FpzsLocalService> clazz = FpzsLocalService.class;

        // 按方法名和首个参数类型查找对应的本地服务方法
        Method[] methods = clazz.getMethods();
        Method classMethod = null;
        // getMethods includes inherited public methods, and the first one whose name and parameter
        // kind both match is taken.
        for (Method meth : methods) {
            if (meth.getName().equals(method)) {
                AnnotatedType type = meth.getParameters()[0].getAnnotatedType();
                // indexOf > 0 matches only type names containing the text after position zero,
                // e.g. "Map" inside "java.util.Map<java.lang.String, java.lang.Object>" or "List"
                // inside "java.util.List<java.lang.String>".
                if (type.getType().getTypeName().indexOf(methodType) > 0) {
                    classMethod = meth;
                    break;
                }
            }
        }

        // Reaching here means no public method matched both name and parameter kind, and the same
        // 0023 failure is built as for reflection errors.
        if (classMethod == null) {
            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common"));
            apiResult.setSuccess(false);
            return apiResult;
        }

        // The invoked method's return value is cast to a map, which must hold errcode, description
        // and data for createApiResult; an exception thrown inside it arrives wrapped in
        // InvocationTargetException.
        Map<String, Object> result = (Map<String, Object>) classMethod.invoke(new FpzsLocalService(), param);

        return createApiResult(result);
    }


    private ApiResult queryFile(FpzsServiceOpenApiRequest request) {
        JSONArray param = getJSONArray(request.getReqParam());

        List<String> paramList = new ArrayList<String>(param.size());
        for (int i = 0; i < param.size(); i++) {
            paramList.add(param.getString(i));
        }

        FpzsLocalService localService = new FpzsLocalService();

        List<Map<String, String>> list = localService.queryFile(paramList);
        ApiResult apiResult = new ApiResult();
        apiResult.setErrorCode(ErrorType.SUCCESS.getCode());
        apiResult.setData(list);
        return apiResult;
    }

    private ApiResult query(FpzsServiceOpenApiRequest request) {
        JSONObject param = getJSONObject(request.getReqParam());
        JSONArray serials = param.getJSONArray("param");
        // A missing param array is passed as null instead of an empty list; resource and orgType
        // are passed as strings and may be null.
        return createApiResult(new FpzsLocalService().query(serials == null ? null : serials.toJavaList(String.class),
                param.getString("resource"), param.getString("orgType")));
    }

    private ApiResult save(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        setOrgId(jsonObject,"orgId");
        Map<String, Object> result = localService.save(jsonObject);

        return createApiResult(result);
    }

    private ApiResult recognitionCheck(FpzsServiceOpenApiRequest request) {
        // 识别真伪
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // The request's own org id replaces any orgId the caller put in the parameter.
        jsonObject.put("orgId", request.getReqOrgId());
        Map<String, Object> result = localService.recognitionCheck(jsonObject);

        return createApiResult(result);
    }


    /**
     * Copies the errcode, description and data entries of a service result; a null result map
     * throws NullPointerException.
     */
    private ApiResult createApiResult(Map<String, Object> result) {
        ApiResult apiResult = new ApiResult();
        apiResult.setErrorCode((String) result.get("errcode"));
        apiResult.setMessage((String) result.get("description"));
        apiResult.setData(result.get("data"));
        return apiResult;
    }

    /**
     * 从缓存读取推送数据，读取后移除
     */
    private ApiResult getFpzsPushData(FpzsServiceOpenApiRequest request) {
        // The raw parameter's toString is appended to a fixed prefix, e.g. a parameter "abc" reads
        // the key rim_push:abc.
        String cacheKey = "rim_push:" + request.getReqParam().toString();
        String dataJson = CacheHelper.get(cacheKey);
        // Removing the entry after a non-empty read means the next call with the same key no
        // longer finds it in the cache; an empty or missing entry is still returned as a success.
        if(StringUtils.isNotEmpty(dataJson)){
            CacheHelper.remove(cacheKey);
        }
        return ApiResult.success(dataJson);
    }

    private ApiResult eventCode(FpzsServiceOpenApiRequest request) {
        String eventCode = FpzsMainService.createEventCode(getJSONObject(request.getReqParam()));
        return ApiResult.success(eventCode);
    }
}

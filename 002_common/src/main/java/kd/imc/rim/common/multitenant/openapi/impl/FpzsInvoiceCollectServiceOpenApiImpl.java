/*
 * Exposes invoice-collection operations of FpzsInvoiceCollectService through the open API.
 * doBusiness selects a handler by the request's method name. Each handler first rejects a request
 * whose parameter is not a Map, then casts the needed entries out of it, calls the matching
 * service method on a fresh service instance and wraps the return value in a success result. The
 * handlers share no state, so they can be called in any order.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class FpzsInvoiceCollectServiceOpenApiImpl extends FpzsOpenApiService {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();
        // Names are matched exactly and case-sensitively, including the spelling
        // exsitAttachExpenseRelation; a null name throws NullPointerException, and any other
        // unlisted name fails with the localized message carrying the name.
        switch (method){
            case "queryInvoiceDynamicObjectBySerialNo":return queryInvoiceDynamicObjectBySerialNo(request);
            case "exsitAttachExpenseRelation" :return exsitAttachExpenseRelation(request);
            case "loadMainInvoice": return loadMainInvoice(request);
            case "queryMainInvoice": return queryMainInvoice(request);
            case "queryAirInvoice": return queryAirInvoice(request);
            case "insertModifyHisInfo": return insertModifyHisInfo(request);
            case "createImage": return createImage(request);
            case "getFileBySerial": return getFileBySerial(request);
            default:return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common"), request.getReqMethod()));
        }
    }

    public ApiResult queryInvoiceDynamicObjectBySerialNo(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        // A JSON array, a string or a null parameter all fail here with the localized
        // parameter-error message before any service is created.
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        // A missing serialNo key yields null, which is passed on unchanged; a non-string value
        // throws ClassCastException.
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The service's nested map, keyed by string at both levels, is returned as the data
        // unchanged.
        Map<String,Map<String,Object>> result = service.queryInvoiceDynamicObjectBySerialNo(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult exsitAttachExpenseRelation(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The Boolean from the service is returned as data as it is, so a null answer gives a
        // success with null data.
        Boolean result = service.exsitAttachExpenseRelation(serialNo);
        return ApiResult.success(result);
    }


    public ApiResult loadMainInvoice(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        String serialNo = (String) reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The main-invoice map for the serial number becomes the result data without change.
        Map<String,Object> result = service.loadMainInvoice(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult queryMainInvoice(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        // invoiceType must be stored as a Long; an Integer or a string under that key throws
        // ClassCastException, and invoiceCode and invoiceNo must be strings.
        Long invoiceType = (Long)reqParams.get("invoiceType");
        String invoiceCode = (String)reqParams.get("invoiceCode");
        String invoiceNo = (String)reqParams.get("invoiceNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        Map<String,Object> result = service.queryMainInvoice(invoiceType,invoiceCode,invoiceNo);
        return ApiResult.success(result);
    }

    public ApiResult queryAirInvoice(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        String serialNo = (String)reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        Map<String,Object> result = service.queryAirInvoice(serialNo);
        return ApiResult.success(result);
    }

    public ApiResult insertModifyHisInfo(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        // Both invoice snapshots must already be fastjson JSONObject instances, not plain maps, or
        // the cast fails with ClassCastException.
        JSONObject beforeInvoiceInfo = (JSONObject)reqParams.get("beforeInvoiceInfo");
        JSONObject afterInvoiceInfo = (JSONObject)reqParams.get("afterInvoiceInfo");
        String finalSerialNo = (String)reqParams.get("finalSerialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        service.insertModifyHisInfo(beforeInvoiceInfo, afterInvoiceInfo,finalSerialNo);
        // The service returns nothing, so success carries null data; an exception from the service
        // is not caught here and leaves the method.
        return ApiResult.success(null);
    }

    public ApiResult createImage(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        // The invoice arrives as a single string under the key invoice and is handed to
        // createImage unparsed.
        String invoice = (String)reqParams.get("invoice");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        JSONObject result = service.createImage(invoice);
        return ApiResult.success(result);
    }

    public ApiResult getFileBySerial(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        String serialNo = (String)reqParams.get("serialNo");
        FpzsInvoiceCollectService service = new FpzsInvoiceCollectService();
        // The file JSON built by the service is returned directly as the success data.
        JSONObject result = service.getFileBySerial(serialNo);
        return ApiResult.success(result);
    }
}

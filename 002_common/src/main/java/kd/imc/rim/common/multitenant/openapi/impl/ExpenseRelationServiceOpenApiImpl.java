/*
 * Open-API adapter for expense relations: doBusiness routes the request's method name to one of
 * two handlers. Each handler requires a map parameter, pulls its values by key, creates a new
 * ExpenseRelationService per call and returns that service's answer as a success. No state is kept
 * between calls.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class ExpenseRelationServiceOpenApiImpl extends FpzsOpenApiService {
    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();
        // An unrecognized name, e.g. "queryExpense", fails with the localized message that names
        // it; a null name throws NullPointerException from the switch.
        switch (method){
            case "queryExpenseMessage": return  queryExpenseMessage(request);
            case "queryExpenseNumByExpenseId": return queryExpenseNumByExpenseId(request);
            default: return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common"), request.getReqMethod()));
        }
    }

    public ApiResult queryExpenseMessage(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        // Each value is cast to the type the service expects, so a key holding another type, such
        // as a number for expenseId, throws ClassCastException; a missing key simply passes null.
        String expenseId = (String) reqParams.get("expenseId");
        // The key is spelled resurce, and callers must send the value under that exact name.
        String resurce = (String) reqParams.get("resurce");
        String entityId = (String) reqParams.get("entityId");
        List<Object> serialList = (List<Object>) reqParams.get("serialList");
        Map<String, Object> param = (Map<String, Object>) reqParams.get("param");
        String pageId = (String) reqParams.get("pageId");
        ExpenseRelationService service = new ExpenseRelationService();
        JSONObject result = service.queryExpenseMessage(expenseId, resurce, entityId, serialList, param, pageId);
        return ApiResult.success(result);
    }

    public ApiResult queryExpenseNumByExpenseId(FpzsServiceOpenApiRequest request){
        Object obj = request.getReqParam();
        if(!(obj instanceof  Map)){
            return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
        }
        Map<String,Object> reqParams = (Map<String,Object>)obj;
        String expenseId = (String) reqParams.get("expenseId");
        ExpenseRelationService service = new ExpenseRelationService();
        String result = service.queryExpenseNumByExpenseId(expenseId);
        return ApiResult.success(result);
    }
}

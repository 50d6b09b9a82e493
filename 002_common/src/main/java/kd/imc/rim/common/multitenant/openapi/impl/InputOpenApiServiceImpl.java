/*
 * Routes open API calls for invoice input queries to local services. doBusiness picks a private
 * handler by method name, and each handler reshapes the raw request parameter into what its
 * service expects: a JSON object, a JSON array, a plain string or a string-valued map. The
 * service's answer is then wrapped in ApiResult.success. Unlike the sibling dispatchers, an
 * unmatched method name yields a null result rather than a failure ApiResult.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.InputLocalService;

public class InputOpenApiServiceImpl extends FpzsOpenApiService {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();
        switch (method) {
            case "queryInvoice":
                return queryInvoice(request);
            case "queryInvoiceSerialNo":
                return queryInvoiceSerialNo(request);
            case "invoiceRecognitionCheck":
                return invoiceRecognitionCheck(request);
            case "queryInvoiceByExpenseId":
                return queryInvoiceByExpenseId(request);
            case "queryInvoiceByExpense":
                return queryInvoiceByExpense(request);
            case "queryByArchive":
                return queryByArchive(request);
            default:
                // Callers receive null here, so anything consuming doBusiness must handle a
                // missing result for unknown method names.
                return null;
        }
    }

    private ApiResult queryInvoice(FpzsServiceOpenApiRequest request) {
        InputLocalService service = new InputLocalService();
        JSONObject param = getJSONObject(request.getReqParam());
        return ApiResult.success(service.queryInvoice(param));
    }

    private ApiResult queryInvoiceSerialNo(FpzsServiceOpenApiRequest request) {
        JSONArray param = getJSONArray(request.getReqParam());
        // The serial number lookup goes through the static query helper directly and needs no
        // InputLocalService instance.
        return ApiResult.success(InvoiceQueryService.querySerialByCodeAndNo(param));
    }

    private ApiResult invoiceRecognitionCheck(FpzsServiceOpenApiRequest request) {
        InputLocalService service = new InputLocalService();
        JSONObject param = getJSONObject(request.getReqParam());
        return ApiResult.success(service.invoiceRecognitionCheck(param));
    }


    private ApiResult queryInvoiceByExpenseId(FpzsServiceOpenApiRequest request) {
        InputLocalService service = new InputLocalService();
        // The whole parameter is passed in its toString form, so for example a Long 42 arrives as
        // "42"; a null parameter throws NullPointerException here.
        return ApiResult.success(service.queryInvoiceByExpenseId(request.getReqParam().toString()));
    }

    private ApiResult queryInvoiceByExpense(FpzsServiceOpenApiRequest request) {
        InputLocalService service = new InputLocalService();
        Map<String, String> param = paramToMap(request.getReqParam());
        return ApiResult.success(service.queryInvoiceByExpense(param));
    }


    private ApiResult queryByArchive(FpzsServiceOpenApiRequest request) {
        InputLocalService service = new InputLocalService();
        Map<String, String> param = paramToMap(request.getReqParam());
        return ApiResult.success(service.queryByArchive(param));
    }

    /**
     * Flattens the JSON parameter into strings via toString, so {"id":7,"flag":true} becomes
     * id="7" and flag="true", and nested objects become their JSON text. A key whose value is null
     * throws NullPointerException.
     */
    private Map<String, String> paramToMap(Object param) {

        JSONObject paramObject = getJSONObject(param);
        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : paramObject.entrySet()) {
            map.put(entry.getKey(), entry.getValue().toString());
        }
        return map;
    }
}

/*
 * Serves the invoice-collection plugin through the open API by turning each request into a call on
 * a new FpzsPluginLocalService. doBusiness picks a private handler by method name. Each handler
 * converts the raw parameter with the inherited getJSONObject, reads the keys it needs, and wraps
 * the service's answer in a success result. The handlers for pushed invoice data, attachment
 * saving and configuration turn a KDException from the service into a failure carrying its
 * message, while the others let exceptions leave the method.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService;
import kd.imc.rim.common.utils.ListUtils;

import org.apache.commons.codec.binary.Base64;

public class FpzsPluginOpenApiImpl extends FpzsOpenApiService {
    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {

        String method = request.getReqMethod();

        // An unknown method name fails with a fixed parameter-error message that does not include
        // the name; a null name throws NullPointerException.
        switch (method) {
            case "dealWxPushInvoiceData":
                return dealWxPushInvoiceData(request);
            case "saveAwsAttach":
                return saveAwsAttach(request);
            case "getFpzsConfig":
                return getFpzsConfig(request);
            case "getFpzsAttachList":
                return getFpzsAttachList(request);
            case "afterCloseAttachUpload":
                return afterCloseAttachUpload(request);
            case "loadAttachById":
                return loadAttachById(request);
            case "getBillInvoiceIdAndAttachId":
                return getBillInvoiceIdAndAttachId(request);
            case "getMainIdBySerialNo":
                return getMainIdBySerialNo(request);
            default:
                return ApiResult.fail(ResManager.loadKDString("参数错误", "ErrorType_3", "imc-rim-common"));
        }
    }

    private ApiResult dealWxPushInvoiceData(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject param = getJSONObject(request.getReqParam());
        try {
            JSONObject businessParam = param.getJSONObject("businessParam");
            // A request without businessParam still gets an object, so the org and user ids below
            // can always be attached.
            if (businessParam == null) {
                businessParam = new JSONObject();
            }
            // These two puts overwrite any org_id or operator value the caller sent inside
            // businessParam, so the request's own org and user always win.
            businessParam.put("org_id", request.getReqOrgId());
            businessParam.put(InvoiceSaveConstant.OPERATE_USER_ID, request.getReqUserId());
            List<Long> list = localService.dealWxPushInvoiceData(param.getJSONArray("invoiceData"), param.getJSONArray("fids"),
                    businessParam);
            return ApiResult.success(list);
        } catch (KDException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    private ApiResult saveAwsAttach(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject param = getJSONObject(request.getReqParam());
        try {
            // rimUser is read with getLong, so fastjson converts a numeric or numeric-string value
            // to Long; a missing key yields null.
            List<Long> list = localService.saveAwsAttach(param.getJSONArray("attachmentDatas"), param.getLong("rimUser"));
            return ApiResult.success(list);
        } catch (KDException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    private ApiResult getFpzsConfig(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        try {
            JSONObject config = localService.getFpzsConfig(request.getReqOrgId());
            // The config JSON is Base64 encoded from its UTF-8 bytes.
            String retStr = Base64.encodeBase64String(config.toJSONString().getBytes(StandardCharsets.UTF_8));
            // For example, a config of {} becomes the bytes 7B 7D and is sent as e30=.
            return ApiResult.success(retStr);
        } catch (KDException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    private ApiResult getFpzsAttachList(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject obj = getJSONObject(request.getReqParam());
        JSONArray attachIds = obj.getJSONArray("attachIds");
        JSONArray existsInvoice = obj.getJSONArray("invoiceSerialNos");
        // Duplicate serial numbers collapse into one entry, and a missing invoiceSerialNos array
        // leaves the set empty rather than null, so the service always receives a set.
        Set<String> existsInvoiceSerialNos = new HashSet<>(8);
        if (existsInvoice != null) {
            // getString converts each element to its string form, so a numeric serial number such
            // as 123 is stored as "123".
            for (int i = 0; i < existsInvoice.size(); i++) {
                existsInvoiceSerialNos.add(existsInvoice.getString(i));
            }
        }
        JSONArray array = localService.getFpzsAttachList(ListUtils.parseLongList(attachIds), existsInvoiceSerialNos);
        return ApiResult.success(array);
    }

    private ApiResult afterCloseAttachUpload(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject obj = getJSONObject(request.getReqParam());
        JSONArray array = localService.afterCloseAttachUpload(obj.getJSONArray("uploadUrls"), obj.getJSONObject("customParam")
                , obj.getString("serialNo"));
        return ApiResult.success(array);
    }

    private ApiResult loadAttachById(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject obj = getJSONObject(request.getReqParam());
        JSONObject attach = localService.loadAttachById(obj.getLong("attachId"));
        return ApiResult.success(attach);
    }



    private ApiResult getBillInvoiceIdAndAttachId(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject obj = getJSONObject(request.getReqParam());
        // The whole parameter object is handed over, so which keys it must contain is decided by
        // the service.
        JSONObject result = localService.getBillInvoiceIdAndAttachId(obj);
        return ApiResult.success(result);
    }


    private ApiResult getMainIdBySerialNo(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject obj = getJSONObject(request.getReqParam());
        JSONArray serialNos = obj.getJSONArray("serialNos");
        // The serialNos array is turned into a list of strings before the lookup; the service
        // answers with a list of Long ids.
        List<Long> result = localService.getMainIdBySerialNo(ListUtils.parseList(serialNos,String.class));
        return ApiResult.success(result);
    }



}

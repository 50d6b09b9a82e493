/*
 * Serves remote verification and invoice-query calls by dispatching on the request's method name
 * to one of four handlers. Each handler reads its arguments from the request parameter map and
 * delegates to VerifyService, VerifyUtil or FpzsMainService. It then wraps the outcome in an
 * ApiResult. Each handler catches its own exceptions, logs them at info level and returns a
 * generic failure result carrying ErrorType.FAIL's code. An exception thrown by the dispatcher
 * itself becomes a result with error code "0023".
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class VerifyRemoteApiImpl extends FpzsOpenApiService {
	
	private static final Log logger = LogFactory.getLog(VerifyRemoteApiImpl.class);

	@Override
	public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
		String method = request.getReqMethod();
		// A null method name makes the string switch throw. This catch turns that into the fixed
		// "0023" result.
		try {
			switch (method) {
				case "verifyByMainIds":
					return verifyByMainIds(request);
				case "verifySequenceNo":
					return verifySequenceNo(request);
				case "queryAttachBySerialNos":
					return queryAttachBySerialNos(request);

                case "queryInvoiceDynamicObjectByMainIds":
                    return queryInvoiceDynamicObjectByMainIds(request);

				default:
					return null;
			}
		} catch (Exception e) {
			ApiResult apiResult = new ApiResult();
			apiResult.setErrorCode("0023");
			apiResult.setMessage(ResManager.loadKDString("method参数不合法", "VerifyRemoteApiImpl_1", "imc-rim-common"));
			apiResult.setSuccess(false);
			return apiResult;
		}
	}

	/**
	 * Reads "serialList" as serial numbers and returns FpzsMainService's attachment maps keyed by
	 * serial number. A null parameter, or an exception from the casts or the query, falls through
	 * to the shared failure result at the end.
	 */
	private ApiResult queryAttachBySerialNos(FpzsServiceOpenApiRequest request) {
		Object reqParam = request.getReqParam();
		try {
			if (reqParam != null){
				Map<String, Object> map = (Map<String, Object>) reqParam;
				List<String> serialNos = (List<String>) map.get("serialList");
				Map<String, List<Map<String,Object>>> attachesBySerialNo = FpzsMainService.queryAttachBySerialNos(serialNos);
				return ApiResult.success(attachesBySerialNo);
			}
		} catch (Exception e) {
			logger.info("VerifyRemoteApiImpl queryAttachBySerialNos exception:", e);
		}

		return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), ErrorType.FAIL.getCode());
	}

	/**
	 * Passes the "customParam" map and the "dataJson" object to VerifyService.verifySequenceNo. It
	 * then returns that same dataJson instance as the payload. dataJson must already be a fastjson
	 * JSONObject, otherwise the cast throws and the failure result is returned.
	 */
	private ApiResult verifySequenceNo(FpzsServiceOpenApiRequest request) {
		Object reqParam = request.getReqParam();
		try {
			if (reqParam != null){
				Map<String, Object> map = (Map<String, Object>) reqParam;
				Map<String, Object> customParam = (Map<String, Object>)map.get("customParam");
				JSONObject dataJson = (JSONObject)map.get("dataJson");
				VerifyService.verifySequenceNo(customParam, dataJson);
				return ApiResult.success(dataJson);
			}
		} catch (Exception e) {
			logger.info("VerifyRemoteApiImpl verifySequenceNo exception:", e);
		}

		return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), ErrorType.FAIL.getCode());
	}


	/**
	 * A null parameter makes map.get throw, and the catch reports it as the same failure result.
	 * The final true is passed straight to VerifyUtil.verifyByMainIds.
	 */
	private ApiResult verifyByMainIds(FpzsServiceOpenApiRequest request) {
		Object reqParam = request.getReqParam();
		try {
			Map<String, Object> map = (Map<String, Object>) reqParam;
			Map<String, Object> customParam = (Map<String, Object>)map.get("customParam");
			List<Long> invoiceIds = (List<Long>)map.get("invoiceIds");
			List<Long> uncheckInvoiceIds =(List<Long>) map.get("uncheckInvoiceIds");
			JSONArray jsonArray = VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
			return ApiResult.success(jsonArray);
		} catch (Exception e) {
			logger.info("VerifyRemoteApiImpl verifyByMainIds exception:", e);
			return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), ErrorType.FAIL.getCode());
		}
	}

	/**
	 * Loads the invoice rows for "mainIds" and uses only the first entry of the result. It merges
	 * that entry's main, detail and file records into one map. It then converts the map with the
	 * InvoiceConvertService chosen by the main record's invoice_type.
	 */
	private ApiResult queryInvoiceDynamicObjectByMainIds(FpzsServiceOpenApiRequest request) {
		Object reqParam = request.getReqParam();
		try {
			Map<String, Object> reqParamMap = (Map<String, Object>) reqParam;
			List<Long> mainIds = (List<Long>) reqParamMap.get("mainIds");
			List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectByMainIds(mainIds);
			// An empty result is reported with the deleted-invoice message, not the generic
			// failure.
			if (CollectionUtils.isEmpty(dataList)) return ApiResult.fail(ResManager.loadKDString("该发票已删除", "VerifyRemoteApiImpl_0", "imc-rim-common"), ErrorType.FAIL.getCode());
			Map<String, DynamicObject> map = dataList.get(0);
			DynamicObject mainObj = map.get("main");
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
			InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
			Map<String,Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
			Map<String,Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			Map<String,Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			// When the detail row has invoice_detail_tag, its text is parsed as JSON and only its
			// "detail" object is merged. A tag with no "detail" key adds nothing. Without a tag,
			// the whole detail map is merged.
			if (null != bodyMap) {
				Object detailTag = bodyMap.get("invoice_detail_tag");
				if (null != detailTag) {
					JSONObject tagObject = JSONObject.parseObject(detailTag + "");
					JSONObject detail = tagObject.getJSONObject("detail");
					if (null != detail) {
						InvoiceConvertService.putAll(mainMap, detail);
					}
				} else {
					InvoiceConvertService.putAll(mainMap, bodyMap);
				}
			}
			InvoiceConvertService.putAll(mainMap, fileMap);
			JSONObject result = convertService.convert(mainMap);
			return ApiResult.success(result);
		} catch (Exception e) {
			logger.info("VerifyRemoteApiImpl queryInvoiceDynamicObjectByMainIds exception:", e);
		}

		return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), ErrorType.FAIL.getCode());
	}
}

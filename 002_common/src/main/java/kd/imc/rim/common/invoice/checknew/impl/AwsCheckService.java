/*
 * Checks an invoice through the remote service reached with AwsFpyService, using the shared cache
 * under the check type AwsCheckService. The check code is cut to its last six characters before
 * the cache lookup; on a miss the remote call runs, and on a hit the cached data must match the
 * request through checkCache and compareParam, or the result becomes error 1005. A successful
 * response with data has three URL fields blanked, its invoice type mapped to the local code, air
 * and train e-ticket data flattened from their item rows, and is then converted into the result
 * entity.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;

public class AwsCheckService implements CheckService {

	private static Log logger = LogFactory.getLog(AwsCheckService.class);

	@Override
	public CheckResult checkInvoice(CheckParam checkParam) {

		CheckResult finalResult = new CheckResult();

		// The caller's CheckParam is changed in place, so the cache key, the remote call and the
		// later comparison all see the six-character form; a 20-character code keeps its last six.
		String checkCode = checkParam.getCheckCode();
		if (StringUtils.isNotEmpty(checkCode)
				&& checkCode.length() > 6) {
			checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));
		}

		// cache stays true only when the result came from the table, and it decides both whether
		// the hit is compared and whether the result is saved.
		boolean cache = true;
		JSONObject result = getReultFormDb(checkParam, "AwsCheckService");
		if (result == null) {
			cache = false;
			result = AwsFpyService.newInstance().postCheckInvoice("aws_check", checkParam);
		}
		logger.info("aws查验接口返回结果：" + result);
		StringBuilder description = new StringBuilder();
		// On failure the service's description is wrapped in the localized failure template; on
		// success it passes through unchanged.
		if (!ResultContant.isSuccess(result)) {
			String msg = String.format(
					ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common", new Object[0]),
					result.getString("description"));
			description.append(msg);
		} else {
			description.append(result.getString("description"));
		}
		// The errcode is copied from the response whether or not the check succeeded.
		finalResult.setErrcode(result.getString("errcode"));
		finalResult.setDescription(description.toString());

		// Without success and a data object, finalResult carries only code and description, with
		// no data.
		if (ResultContant.isSuccess(result) && null != result.get("data")) {
			JSONObject checkResult = result.getJSONObject("data");
			// A cached row is keyed only by code, number and check type, so its date, amount and
			// check code are compared with the request before it is used.
			if (cache && !checkCache(checkParam, checkResult)) {
				finalResult.setErrcode("1005");
				finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "AwsCheckService_1",
						"imc-rim-common", new Object[0]));
				return finalResult;
			}

			// Saving happens only for a fresh, successful response with data, so failures never
			// enter the cache.
			if (!cache) {
				saveReultToDb(checkParam, result, "AwsCheckService");
			}
			// These edits come after the save, so the stored text keeps the service's own URL
			// values and invoice type.
			checkResult.put("snapshotUrl", "");
			checkResult.put("kdcloudUrl", "");
			checkResult.put("downloadUrl", "");
			String awsInvoiceType = checkResult.getString("invoiceType");
			// The service's type string is replaced by the local type code, which then picks the
			// special handling below and the converter.
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
			checkResult.put("invoiceType", invoiceType);

			if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {// 航空运输电子客票行程单
				dealAirEleInfo(checkResult);
			}

			if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {// 铁路电子客票
				dealTrainEleInfo(checkResult);
			}
			String itemsKey = "items";
			Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, checkResult, itemsKey);
			finalResult.setData(entity);
		}
		return finalResult;

	}

	/**
	 * 铁路电子客票
	 * @param checkResult
	 */
	private void dealTrainEleInfo(JSONObject checkResult) {
		// Copies the first item's fields onto the top level, overwriting keys of the same name;
		// with several items destination becomes the last item's destination unless that equals
		// the first departure place, so A to B then B to C gives C, while A to B then B to A keeps
		// B.
		JSONArray items = checkResult.getJSONArray("items");
		String firstplaceOfDeparture = null;
		if (items != null) {
			JSONObject info = items.getJSONObject(0);// 页面展示第一行信息
			checkResult.putAll(info);
			firstplaceOfDeparture = info.getString("placeOfDeparture");
			if (items.size() > 1) {
				JSONObject lastinfo = items.getJSONObject(items.size() - 1);// 获取最后一行信息
				String lastdestination = lastinfo.getString("destination");
				if (StringUtils.isNotEmpty(lastdestination)) {// 如果最后一行信息存在目的地 凭证取目的地为最后一行的目的地
					if (!lastdestination.equals(firstplaceOfDeparture)) {
						checkResult.put("destination", lastdestination);
					}
				}
			}

		}

		// carrierDate is read as a Date from the keys carrierDate then invoiceDate and written
		// back.
		Date trainTime = CommonUtils.getJsonValue(checkResult, Date.class, new String[] { "carrierDate", "invoiceDate" });
		checkResult.put("carrierDate", trainTime);
	}

	/**
	 * 航空电子
	 * @param checkResult
	 */
	private void dealAirEleInfo(JSONObject checkResult) {
		// Same flattening as the train case: first item copied up, destination taken from the last
		// item unless it returns to the first departure place.
		String firstplaceOfDeparture = null;
		JSONArray items = checkResult.getJSONArray("items");
		if (items != null) {
			JSONObject info = items.getJSONObject(0);// 页面展示第一行信息
			checkResult.putAll(info);
			firstplaceOfDeparture = info.getString("placeOfDeparture");// 出发地
			if (items.size() > 1) {
				JSONObject lastinfo = items.getJSONObject(items.size() - 1);// 获取最后一行信息
				String lastdestination = lastinfo.getString("destination");
				if (StringUtils.isNotEmpty(lastdestination)) {// 如果最后一行信息存在目的地 凭证取目的地为最后一行的目的地
					if (!lastdestination.equals(firstplaceOfDeparture)) {
						checkResult.put("destination", lastdestination);
					}
				}
			}
		}
		Date carrierDate = CommonUtils.getJsonValue(checkResult, Date.class, new String[] { "carrierDate", "invoiceDate" });
		checkResult.put("carrierDate", carrierDate);
	}

	private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
		// Rebuilds a CheckParam from the response's check code, date and amount while keeping the
		// request's code, number and type, then lets compareParam judge the pair.
		String checkCode = invoiceInfo.getString("checkCode");
		Date invoiceDate = CommonUtils.getJsonValue(invoiceInfo, Date.class, new String[] { "issueDate", "invoiceDate" });
		Long invoiceType =checkParam.getInvoiceType();
		// Without a requested type there is nothing to choose the amount by, so the cached hit is
		// accepted as it is.
		if(invoiceType==null){
			return true;
		}
     	boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
     	boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);
		BigDecimal amount;
     	if (isUsedCar ||isElectric) {// 二手车发票及电子类发票取价税合计
     		amount = invoiceInfo.getBigDecimal("totalAmount");
		} else {
			// All other types take the amount field of the response.
			amount = invoiceInfo.getBigDecimal("amount");
		}
     	CheckParam invoiceParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
     			checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);
		return compareParam(checkParam, invoiceParam);
	}
}

/*
 * Checks an invoice through the bdm CheckApiService business service, using the shared cache under
 * the check type LqCheckService. A tax number is required, taken from extMap or else from the
 * current organization; without one the call ends with error 3301. A successful reply carries
 * Base64 GZip check details, which are decoded, compared with the request on a cache hit, saved on
 * a fresh call and converted with hwxx as the item key; when no details come back the result
 * becomes a failure with the localized failure text.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.utils.CompressHelper;

public class LqCheckService implements CheckService {

	private static Log logger = LogFactory.getLog(LqCheckService.class);

	@Override
	public CheckResult checkInvoice(CheckParam checkParam) {

		CheckResult finalResult = new CheckResult();

		Map<String, Object> extMap = checkParam.getExtMap();
		// extMap must be non-null here; a taxNo entry in it takes precedence over the organization
		// lookup.
		String taxNo = (String) extMap.get("taxNo");
		if (StringUtils.isEmpty(taxNo)) {
			long orgId = RequestContext.get().getOrgId();
			taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		}
		// 当前组织未配置税号时无法查验
		if (StringUtils.isEmpty(taxNo)) {
			finalResult.setErrcode("3301");
			finalResult.setDescription(
					ResManager.loadKDString("当前用户所在的组织未配置税号,请在发票云-基础资料-企业管理中配置", "LqCheckService_0", "imc-rim-common", new Object[0]));
			return finalResult;
		}
		// The request body is built before the trim below, so jym carries the check code as
		// supplied while the cache and comparison use the last six characters.
		JSONObject lqCheckParam = convertParam(taxNo, checkParam);

		String checkCode = checkParam.getCheckCode();
		if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
			checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));
		}

		boolean cache = true;
		JSONObject result = getReultFormDb(checkParam, "LqCheckService");
		if (result == null) {
			cache = false;
			// The business service's reply is cast to JSONObject; a null reply is handled below as
			// a failure with an empty detail.
			result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "CheckApiService", "send",
					new Object[] { lqCheckParam });
		}
		logger.info("乐企查验接口返回结果：" + result);
		StringBuilder description = new StringBuilder();
		boolean failFlag = false;
		if (result != null) {
			// The errcode of the reply is set first and replaced later if the check itself turns
			// out to have failed.
			finalResult.setErrcode(result.getString("errcode"));
			try {
				// data is JSON text of its own, parsed a second time to reach returncode.
				String checkResult = result.getString("data");
				JSONObject data = JSON.parseObject(checkResult);
				// If data, returncode or the payload is missing or malformed, the result drops
				// through to the failure text, as does an exception from parsing or decoding.
				if (data.getString("returncode").equals("00")) {
					// 查验结果信息为Base64编码的GZip数据
					String cyjg = data.getString("cyjgxx");
					// Only returncode 00 with a non-empty cyjgxx counts as success; anything else
					// falls through to the failure handling.
					if (StringUtils.isNotEmpty(cyjg)) {
						JSONObject cyjgObj = JSONObject
								.parseObject(CompressHelper.decodeBase64AndGZip(cyjg));
						// As in the Aws flow, a cache hit must still match the request, and only a
						// fresh result is saved to the cache.
						if (cache && !checkCache(checkParam, cyjgObj)) {
							finalResult.setErrcode("1005");
							finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "AwsCheckService_1",
									"imc-rim-common", new Object[0]));
							return finalResult;
						}
						if (!cache) {
							// The whole reply is stored with cyjgxx still encoded, so a later
							// cache hit goes through the same decoding.
							saveReultToDb(checkParam, result, "LqCheckService");
						}
						String itemsKey = "hwxx";
						// Unlike the Aws flow, the requested invoice type picks the converter
						// rather than a type read from the reply.
						Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(checkParam.getInvoiceType(), cyjgObj, itemsKey);
						finalResult.setDescription(result.getString("description"));
						finalResult.setData(entity);
						return finalResult;
					}
				}
			} catch (Exception e) {
				logger.info("乐企查验失败：{}", e);
			}
			// Reaching here the check itself failed, so the transport's success code must not remain.
			failFlag = true;
			if (ErrorType.SUCCESS.getCode().equals(finalResult.getErrcode())) {
				finalResult.setErrcode(ErrorType.FAIL.getCode());
			}
		} else {
			failFlag = true;
			finalResult.setErrcode(ErrorType.FAIL.getCode());
		}
		// The failure text uses the reply's description, or an empty string when there was no
		// reply.
		if (failFlag) {
			String msg = String.format(
					ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common", new Object[0]),
					result == null ? "" : result.getString("description"));
			description.append(msg);
			finalResult.setDescription(description.toString());
		}
		return finalResult;

	}

	private JSONObject convertParam(String taxNo, CheckParam checkParam) {
		// Maps the request to the service's field names, with type, date and money put as
		// CheckParam holds them, and adds the tax number as nsrsbh.
		JSONObject lqCheckParam = new JSONObject();
		lqCheckParam.put("fplx", checkParam.getInvoiceType());
		lqCheckParam.put("fpdm", checkParam.getInvoiceCode());
		lqCheckParam.put("fphm", checkParam.getInvoiceNo());
		lqCheckParam.put("jym", checkParam.getCheckCode());
		lqCheckParam.put("kprq", checkParam.getInvoiceDate());
		lqCheckParam.put("kpje", checkParam.getInvoiceMoney());

		lqCheckParam.put("nsrsbh", taxNo);
		return lqCheckParam;
	}

	private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
		String invoiceDate = invoiceInfo.getString("kprq");
		// Only the first ten characters of the reply's kprq are compared with the request date.
		String kprq = invoiceDate.substring(0, 10);
		// amount stays zero for any type that none of the four checks below matches.
		BigDecimal amount = BigDecimal.ZERO;
		// The check code comes from the request rather than from the reply.
		String checkCode = checkParam.getCheckCode();

		boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
		boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType()) ||
				InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType()) ||
				InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType());
		boolean isZzs = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(checkParam.getInvoiceType());
		boolean isCar = InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(checkParam.getInvoiceType());

		if (isUsedCar) {// 二手车发票
			amount = invoiceInfo.getBigDecimal("cjhj");
		}
		if (isElectric) {// 电子类发票取价税合计
			amount = invoiceInfo.getBigDecimal("jshj");
		}
		if (isZzs) {// 增值税专用发票（电子、纸质）
			amount = invoiceInfo.getBigDecimal("hjje");
		}

		if (isCar) {// 机动车销售统一发票
			amount = invoiceInfo.getBigDecimal("cjfy");
		}

		CheckParam invoiceParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
				checkParam.getInvoiceType(), kprq, amount, checkCode, null);
		return compareParam(checkParam, invoiceParam);
	}

	/**
	 * 从数据缓存表中获取校验结果
	 * 
	 * @param checkParam
	 * @return
	 */
	@Override
	public JSONObject getReultFormDb(CheckParam checkParam, String checkType) {
		// Delegates unchanged to the interface default; the overrides of saveReultToDb and
		// compareParam below do the same.
		return CheckService.super.getReultFormDb(checkParam, checkType);
	}

	/**
	 * 将校验结果保存到缓存表中
	 * 
	 * @param checkParam
	 * @param result
	 */
	@Override
	public void saveReultToDb(CheckParam checkParam, JSONObject result, String checkType) {
		CheckService.super.saveReultToDb(checkParam, result, checkType);
	}


	@Override
	public boolean compareParam(CheckParam checkParam, CheckParam checkResult) {
		return CheckService.super.compareParam(checkParam, checkResult);
	}
}

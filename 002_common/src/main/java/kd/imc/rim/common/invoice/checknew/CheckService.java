/*
 * Defines the contract for invoice checking services and gives them shared defaults: a lookup and
 * a store for cached check results in the rim_check_result table, keyed by invoice code, invoice
 * number and a caller-chosen check type, plus a comparison of the key fields of two check
 * parameters. The implementations in this package read the cache first, call their remote service
 * on a miss, test a cached hit against the request through compareParam, and save only fresh
 * results back. Saving deletes the earlier row for the same key before inserting, so repeated
 * saves replace rather than pile up.
 */
package kd.imc.rim.common.invoice.checknew;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public interface CheckService {
	
	/**查验发票
	 * @param checkParam
	 * @return
	 */
	CheckResult checkInvoice(CheckParam checkParam);

	
	/**
	 * 从数据缓存表中获取校验结果
	 * @param checkParam
	 * @return
	 */
	default JSONObject getReultFormDb(CheckParam checkParam, String checkType) {
		// A cacheDate of zero or less turns the cache off and the method returns null, which the
		// callers treat as a miss.
		if (checkParam.getCacheDate() > 0) {
			// The cutoff is now shifted by minus cacheDate days; for example cacheDate 3 passes
			// -3, so only rows checked since that point match.
			Date lastDate = DateUtils.addDay(new Date(), 0 - checkParam.getCacheDate());
			QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
			QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
			QFilter filter4 = new QFilter("check_type", "=", checkType);
			QFilter filter3 = new QFilter("check_time", ">=", lastDate);
			// All four filters must hold together, and only check_result_tag is read from the
			// matching row.
			DynamicObject obj = QueryServiceHelper.queryOne("rim_check_result", "check_result_tag",
					new QFilter[] { filter1, filter2, filter3 ,filter4});
			if (obj != null) {
				String check_result_tag = obj.getString("check_result_tag");
				// An empty stored tag counts as a miss instead of being parsed.
				if (!StringUtils.isEmpty(check_result_tag)) {
					return JSONObject.parseObject(check_result_tag);
				}
			}
		}
		return null;
	}
	
	/**
	 * 将校验结果保存到缓存表中
	 * @param checkParam
	 * @param result
	 */
	default void saveReultToDb(CheckParam checkParam, JSONObject result, String checkType) {
		// Any exception from delete or save is caught and ignored, so a failed cache write never
		// stops the check that called it.
		try {
			// A null result saves nothing and leaves any earlier row in place.
			if (result != null) {
				QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
				QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
				QFilter filter4 = new QFilter("check_type", "=", checkType);
				// Removing the old row for the same code, number and check type first means a
				// later read finds this result rather than an older one.
				DeleteServiceHelper.delete("rim_check_result", new QFilter[] { filter1, filter2 ,filter4});

				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_check_result");

				obj.set("invoice_code", checkParam.getInvoiceCode());
				obj.set("invoice_no", checkParam.getInvoiceNo());
				obj.set("check_type", checkType);
				// The whole response is stored as JSON text, and getReultFormDb parses it back
				// into the same shape.
				obj.set("check_result_tag", result.toJSONString());
				// check_time is the save moment, which the cacheDate window in getReultFormDb is
				// measured against.
				obj.set("check_time", new Date());
				obj.set("creater", RequestContext.get().getUserId());
				SaveServiceHelper.save(new DynamicObject[] { obj });
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * 比较发票对象的重要字段
	 * @param original
	 * @param compareEntity
	 * @return
	 */
	default boolean compareParam(CheckParam original, CheckParam compareEntity) {
		// Code, number and date are compared after trimming, with null treated as empty, so null
		// and a blank string match each other.
		if (!StringUtils.trimToEmpty(original.getInvoiceCode())
				.equals(StringUtils.trimToEmpty(compareEntity.getInvoiceCode()))) {
			return false;
		}
		if (!StringUtils.trimToEmpty(original.getInvoiceNo())
				.equals(StringUtils.trimToEmpty(compareEntity.getInvoiceNo()))) {
			return false;
		}
		if (!StringUtils.trimToEmpty(original.getInvoiceDate())
				.equals(StringUtils.trimToEmpty(compareEntity.getInvoiceDate()))) {
			return false;
		}
		// The further field to compare is chosen by the original's invoice type; a type in none of
		// the three groups passes on code, number and date alone.
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(original.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(original.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(original.getInvoiceType())
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(original.getInvoiceType())) {
			// Only the last six characters of each check code count; for example
			// 12345678901234567890 and 567890 match because both reduce to 567890.
			String checkCode1 = StringUtils.trimToEmpty(original.getCheckCode());
			String checkCode2 = StringUtils.trimToEmpty(compareEntity.getCheckCode());
			if (checkCode1.length() > 6) {
				checkCode1 = checkCode1.substring(checkCode1.length() - 6);
			}
			if (checkCode2.length() > 6) {
				checkCode2 = checkCode2.substring(checkCode2.length() - 6);
			}
			if (!checkCode1.equals(checkCode2)) {
				return false;
			}
		} else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(original.getInvoiceType())
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(original.getInvoiceType())
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(original.getInvoiceType())
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(original.getInvoiceType())) {
			// compareTo ignores scale, so 100.0 and 100.00 are equal here.
			if (original.getInvoiceMoney().compareTo(compareEntity.getInvoiceMoney()) != 0) {
				return false;
			}
		} else if (InputInvoiceTypeEnum.isEleInvoice(original.getInvoiceType())) {
			if (original.getTotalAmount().compareTo(compareEntity.getTotalAmount()) != 0) {
				return false;
			}
		}
		return true;
	}
}

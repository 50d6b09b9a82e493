/*
 * Routes invoice checking, and checking with saving, either through MultiTenantService.doPost to
 * the service named InvoiceCollectServiceOpenApiImpl or to a newly created InvoiceCollectService.
 * isMultiTenant() makes this choice on every call. In the multi-tenant branch each argument, nulls
 * included, goes into a map keyed by its parameter name, and the doPost reply is cast straight to
 * JSONObject. The local branch passes the same arguments in the same order.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 代理类
 */
public class InvoiceCollectServiceAdapter {

	/**
	 * 检查发票信息
	 *
	 * @param invoiceCode   发票代码
	 * @param invoiceNo     发票号码
	 * @param invoiceType   发票类型
	 * @param date          开票日期
	 * @param invoiceAmount 发票金额
	 * @param checkCode     校验码
	 * @param businessParam 业务参数
	 * @return 检查结果
	 */
	public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode, JSONObject businessParam) {

		MultiTenantService multiTenantService = new MultiTenantService();
		if (multiTenantService.isMultiTenant()) {

			Map<String, Object> reqParams = new HashMap<>();
			reqParams.put("invoiceCode", invoiceCode);
			reqParams.put("invoiceNo", invoiceNo);
			// The Long type and BigDecimal amount go into the map as objects, so their encoding is
			// left to doPost.
			reqParams.put("invoiceType", invoiceType);
			reqParams.put("date", date);
			reqParams.put("invoiceAmount", invoiceAmount);
			reqParams.put("checkCode", checkCode);
			reqParams.put("businessParam", businessParam);

			//参数1：OpenService实现类,参数2：接口方法，参数3：接口入参
			return (JSONObject) multiTenantService.doPost("InvoiceCollectServiceOpenApiImpl", "checkInvoice",
					reqParams);

		}

		return new InvoiceCollectService().checkInvoice(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, businessParam);
	}

	/**
	 * 检查并保存发票信息
	 *
	 * @param invoiceData   发票数据
	 * @param unChangedFlag 不变更标识
	 */
	public JSONObject checkAndSaveInvoice(JSONObject invoiceData, boolean unChangedFlag) {

		MultiTenantService multiTenantService = new MultiTenantService();
		if (multiTenantService.isMultiTenant()) {

			Map<String, Object> reqParams = new HashMap<>();
			reqParams.put("invoiceData", invoiceData);
			// The primitive flag is boxed to Boolean when it is put into the map.
			reqParams.put("unChangedFlag", unChangedFlag);

			//参数1：OpenService实现类,参数2：接口方法，参数3：接口入参
			return (JSONObject) multiTenantService.doPost("InvoiceCollectServiceOpenApiImpl", "checkAndSaveInvoice",
					reqParams);

		}

		return new InvoiceCollectService().checkAndSaveInvoice(invoiceData, unChangedFlag);
	}
}

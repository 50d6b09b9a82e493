/*
 * Routes two invoice lookups either through MultiTenantService.doPost to the service named
 * FpzsViewInvoiceServiceOpenApiImpl or to a newly created FpzsViewInvoiceService, and
 * isMultiTenant() decides this again on every call. In the multi-tenant branch the arguments go
 * into a map keyed by their parameter names. The doPost reply is then turned back into the local
 * return type: it is cast to Boolean for the URL check, and for the serial-number query a string
 * is parsed into a DynamicObject.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.fpzs.FpzsViewInvoiceService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 代理类
 */
public class FpzsViewInvoiceServiceAdapter {

	/**
	 * 根据电子发票url判断发票是否存在
	 */
	public boolean existInvoiceUrl(String ofdUrl, String pdfUrl) {

		MultiTenantService multiTenantService = new MultiTenantService();
		if (multiTenantService.isMultiTenant()) {

			// Both URLs are put into the map even when one of them is null.
			Map<String, Object> reqParams = new HashMap<>();
			reqParams.put("ofdUrl", ofdUrl);
			reqParams.put("pdfUrl", pdfUrl);

			//参数1：OpenService实现类,参数2：接口方法，参数3：接口入参
			return (Boolean) multiTenantService.doPost("FpzsViewInvoiceServiceOpenApiImpl", "existInvoiceUrl",
					reqParams);

		}

		return new FpzsViewInvoiceService().existInvoiceUrl(ofdUrl, pdfUrl);
	}

	/**
	 * 根据发票流水号在指定表中查询符合条件的单据
	 *
	 * @param entity           表
	 * @param serialNo         发票流水号
	 * @param selectProperties 得到指定的某个单据在指定表中符合条件的字段
	 * @return 符合条件的字段
	 */
	public DynamicObject getInvoiceDynamicObject(String entity, Object serialNo, String selectProperties) {

		MultiTenantService multiTenantService = new MultiTenantService();
		if (multiTenantService.isMultiTenant()) {

			Map<String, Object> reqParams = new HashMap<>(10);
			reqParams.put("entity", entity);
			reqParams.put("serialNo", serialNo);
			reqParams.put("selectProperties", selectProperties);

			//参数1：OpenService实现类,参数2：接口方法，参数3：接口入参
			String result = (String) multiTenantService.doPost("FpzsViewInvoiceServiceOpenApiImpl", "getInvoiceDynamicObject",
					reqParams);

			//结果解析
			return DynamicObjectUtil.stringToDynamicObject(result, entity);
		}

		return new FpzsViewInvoiceService().getInvoiceDynamicObject(entity, serialNo, selectProperties);
	}

}

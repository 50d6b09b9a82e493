/*
 * Specialises the new download service for invoice files. Every temporary-table insert is forced
 * to status "7" and data type "4", whatever the caller passes. Downloads go through
 * NewEtaxDeductService.downInvoiceFile for the given organisation.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

public class NewEtaxInvoiceFileDownServiceImpl extends NewEtaxDownServiceImpl {
	private static Log LOGGER = LogFactory.getLog(NewEtaxInvoiceFileDownServiceImpl.class);


	/**
	 * 文件下载固定按状态7、数据类型4写入
	 * */
	@Override
	public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
		super.insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "7", "4");
	}

	/**
	 * A new deduction service bound to orgId is created on each call.
	 */
	@Override
	public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
		DeductService deductService = new NewEtaxDeductService(orgId);
		return deductService.downInvoiceFile(bodyParam);
	}
}

/*
 * Downloads agricultural-product invoice headers through the new e-tax channel, reusing
 * NewEtaxDownServiceImpl's flow and replacing only how rows are written to the temp table and
 * where the data comes from.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 新电子渠道下载农产品发票表头
 */
public class NewAgricInvoiceTableDownServiceImpl extends NewEtaxDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(NewAgricInvoiceTableDownServiceImpl.class);

    @Override
    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
        // 状态与数据类型固定为9
        super.insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "9", "9");
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // A new NewEtaxDeductService bound to orgId is built on each call, and downAgricInvoice
        // fetches the data.
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downAgricInvoice(bodyParam);
    }
}

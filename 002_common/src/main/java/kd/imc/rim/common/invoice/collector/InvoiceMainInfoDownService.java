package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 从收票通道采集进项发票主信息存入发票台账；各通道只在 dkType 上不同
 */
public abstract class InvoiceMainInfoDownService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceMainInfoDownService.class);

    protected Long orgId;
    protected String dkType;

    /**
     * 按开票日期区间（可带发票类型）采集，新的发票存入台账
     */
    public JSONObject downInvoices(String taxNo, String invoiceType, Date startDate, Date endDate) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("invoiceType", invoiceType);
        param.put("startDate", DateUtils.format(startDate));
        param.put("endDate", DateUtils.format(endDate));
        JSONObject result = DeductServiceFactory.newInstanceForDeduct(dkType, orgId).queryInvoices(param);
        LOGGER.info("发票采集{}:{}", taxNo, ResultContant.isSuccess(result));
        JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        JSONArray invoices = data == null ? null : data.getJSONArray("invoices");
        if (invoices != null) {
            new DeductInvoiceOperateService().saveDownInvoices(invoices, orgId);
        }
        return result;
    }
}

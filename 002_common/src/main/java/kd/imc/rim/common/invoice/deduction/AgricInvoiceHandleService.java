/*
 * Submits agricultural purchase invoices for handling through the deduction service of the
 * subclass's channel, then records the submission through DeductInvoiceOperateService.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 农产品收购发票处理的提交；处理结果由异步农产品处理查询回写
 */
public abstract class AgricInvoiceHandleService {

    private static final Log LOGGER = LogFactory.getLog(AgricInvoiceHandleService.class);

    protected String dkType;

    /**
     * @param param taxNo、orgId、deductibleMode、invoices（serialNo、invoiceCode、invoiceNo，可带 agricPartialAmount）
     * @return successNum、failNum、message
     */
    public JSONObject agricInvoiceHandle(JSONObject param) {
        // dkType, set by the subclass, and orgId pick the channel service.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, param.getLong("orgId"));
        JSONObject result = deductService.agricInvoiceHandle(param);
        LOGGER.info("提交农产品处理{}:{}", param.getString("taxNo"), result);
        // The caller receives the saved submit result, not the raw channel reply.
        return new DeductInvoiceOperateService().saveSubmitResult("3", dkType, param, result, "agric_handle_status", "1");
    }
}

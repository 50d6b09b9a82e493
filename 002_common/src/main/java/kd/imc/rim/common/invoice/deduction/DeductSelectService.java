/*
 * Submits a batch of invoices for selection or for its cancellation. The deduction service is
 * chosen from the subclass's dkType and the request's orgId. The channel's answer then goes to
 * DeductInvoiceOperateService, which logs accepted invoices as operate type 1 and sets their
 * authenticate_flag to 3 while they are in process.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 抵扣勾选、撤销勾选的提交；各收票通道只在 dkType 上不同，通道的结果由异步勾选查询回写
 */
public abstract class DeductSelectService {

    private static final Log LOGGER = LogFactory.getLog(DeductSelectService.class);

    /**
     * Set in each subclass constructor; it picks the channel service from the factory and is
     * stored on the log.
     */
    protected String dkType;

    /**
     * @param paramJson taxNo、orgId、deductibleMode（撤销为负值或 cancelSelectType=1）、deductionPurpose、invoices
     * @return successNum 已受理张数、failNum 失败张数、message 失败信息
     */
    public JSONObject batchSelectInvoices(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, paramJson.getLong("orgId"));
        JSONObject request = new JSONObject();
        // Works on a copy, so the mode and tax period written below do not change the caller's
        // top-level JSON.
        request.putAll(paramJson);
        String mode = StringUtils.defaultString(paramJson.getString("deductibleMode"));
        // cancelSelectType 1 turns the mode into a cancellation by prefixing '-', so "1" becomes
        // "-1". A mode that is already negative is kept, and a missing mode becomes "-".
        if ("1".equals(paramJson.getString("cancelSelectType")) && !mode.startsWith("-")) {
            mode = "-" + mode;
        }
        request.put("deductibleMode", mode);
        request.put("taxPeriod", deductService.syncGetTaxperiod(taxNo));
        JSONObject result = deductService.gxInvoices(request);
        LOGGER.info("提交勾选{}:{}", taxNo, result);
        return new DeductInvoiceOperateService().saveSubmitResult("1", dkType, request, result, "authenticate_flag", "3");
    }
}

/*
 * Loads every rim_down_init row with no filter and resolves each row's org to a tax number, then
 * that tax number to a channel type. Each row on a supported channel is handed to the subclass's
 * execute; any other row is only logged. A subclass therefore gets one call per qualifying
 * settings row, with org, tax number and channel already resolved.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Scheduled task run for each org's download settings (rim_down_init) whose taxpayer is on a channel that
 * downloads invoices ("4" new e-tax, "5" Lq).
 */
public abstract class AbstractInvoiceDownTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractInvoiceDownTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        for (DynamicObject init : BusinessDataServiceHelper.load("rim_down_init", null, null)) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(init.get("org"));
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            // The channel comes from the tax number, not from the settings row, so two rows whose
            // orgs map to one tax number get the same channel.
            String dkType = DeductionConstant.getDkType(taxNo);
            if ("4".equals(dkType) || "5".equals(dkType)) {
                execute(requestContext, init, orgId, taxNo, dkType);
            } else {
                LOGGER.info("收票通道{}不支持发票下载:{}", dkType, taxNo);
            }
        }
    }

    protected abstract void execute(RequestContext requestContext, DynamicObject init, Long orgId, String taxNo, String dkType);
}

package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Scheduled task that applies invoice downloads at each org's channel, per the org's download settings
 * (rim_down_init).
 */
public class InvoiceApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InvoiceApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        for (DynamicObject init : BusinessDataServiceHelper.load("rim_down_init", null, null)) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(init.get("org"));
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            String dkType = DeductionConstant.getDkType(taxNo);
            List<InputOutInvoiceApplyService> services = new ArrayList<>(2);
            if ("4".equals(dkType)) {
                services.add(new NewEtaxInputOutInvoiceApplyServiceImpl());
            } else if ("5".equals(dkType)) {
                services.add(new LqInputOutInvoiceApplyServiceImpl());
                services.add(new LqInputInvoiceInitApplyServiceImpl());
            } else {
                LOGGER.info("收票通道{}不支持下载申请:{}", dkType, taxNo);
                continue;
            }
            applyWaitingLogs(services.get(0), init, orgId, taxNo);
            List<Map<String, Date>> initDateList = getInitDateList(init);
            for (InputOutInvoiceApplyService service : services) {
                service.divideObject(init, orgId, taxNo, initDateList);
            }
            if (initDateList != null) {
                init.set("init_status", "1");
                SaveServiceHelper.save(new DynamicObject[]{init});
            }
        }
    }

    /**
     * 异步记下的待申请日志逐条申请
     */
    private void applyWaitingLogs(InputOutInvoiceApplyService service, DynamicObject init, Long orgId, String taxNo) {
        for (DynamicObject log : BusinessDataServiceHelper.load("rim_down_log", null, new QFilter[]{
                new QFilter("tax_no", "=", taxNo), new QFilter("gov_status", "=", "0")})) {
            service.applyInputOutDownInvoice(log.getLong("id"), init, log.getString("aws_invoice_type"), log.getString("inout"), orgId,
                    taxNo, log.getDate("invoice_startdate"), log.getDate("invoice_enddate"));
        }
    }

    /**
     * 未初始化时，下载开始日期至上月末为初始化期间
     */
    private List<Map<String, Date>> getInitDateList(DynamicObject init) {
        Date begin = init.getDate("begin");
        Date firstDay = DateUtils.getFirstDateOfMonth(InputOutInvoiceApplyService.getApplyDate());
        if ("1".equals(init.getString("init_status")) || begin == null || !begin.before(firstDay)) {
            return null;
        }
        Map<String, Date> period = new HashMap<>(2);
        period.put("begin", DateUtils.trunc(begin));
        period.put("end", DateUtils.addDay(firstDay, -1));
        return Collections.singletonList(period);
    }
}

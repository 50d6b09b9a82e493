package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Scheduled task that applies invoice downloads at each org's channel, per the org's download settings
 * (rim_down_init).
 */
public class InvoiceApplyTask extends AbstractInvoiceDownTask {

    @Override
    protected void execute(RequestContext requestContext, DynamicObject init, Long orgId, String taxNo, String dkType) {
        // Channel "4" uses the new e-tax service alone; channel "5" applies both the in/out and
        // the unselected-init downloads.
        List<InputOutInvoiceApplyService> services = "4".equals(dkType)
                ? Collections.singletonList(new NewEtaxInputOutInvoiceApplyServiceImpl())
                : Arrays.asList(new LqInputOutInvoiceApplyServiceImpl(), new LqInputInvoiceInitApplyServiceImpl());
        // Only the first service sends the waiting logs, and it does so before any new periods are
        // divided.
        applyWaitingLogs(services.get(0), init, orgId, taxNo);
        // null once the org is initialised; every service receives it as is.
        List<Map<String, Date>> initDateList = getInitDateList(init);
        for (InputOutInvoiceApplyService service : services) {
            service.divideObject(init, orgId, taxNo, initDateList);
        }
        // 初始化期间有申请成功（或待申请）的日志才算完成，全部被拒的下次再申请
        if (initDateList != null && QueryServiceHelper.exists("rim_down_log", new QFilter[]{new QFilter("tax_no", "=", taxNo),
                new QFilter("invoice_startdate", "=", initDateList.get(0).get("begin")),
                new QFilter("invoice_enddate", "=", initDateList.get(0).get("end")), new QFilter("gov_status", "!=", "7")})) {
            // Marks the init period done, so later runs get null from getInitDateList and stop
            // re-applying it.
            init.set("init_status", "1");
            SaveServiceHelper.save(new DynamicObject[]{init});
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
        // Null when already initialised, when there is no begin date, or when begin falls in the
        // apply month or later; the whole month of the apply date is never part of the init
        // period.
        if ("1".equals(init.getString("init_status")) || begin == null || !begin.before(firstDay)) {
            return null;
        }
        // Only one period; the completion check reads element 0.
        Map<String, Date> period = new HashMap<>(2);
        // The completion check matches rim_down_log start and end dates exactly against these two
        // values.
        period.put("begin", DateUtils.trunc(begin));
        // Ends on the last day of the month before the apply date.
        period.put("end", DateUtils.addDay(firstDay, -1));
        return Collections.singletonList(period);
    }
}

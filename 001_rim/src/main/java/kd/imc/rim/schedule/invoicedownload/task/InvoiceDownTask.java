/*
 * For each settings row that the base class passes on, first downloads the Lq headers when the
 * channel is 5 and header_down is 1. It then loads that tax number's rim_down_log rows in
 * gov_status 6 or 9 and hands each one to the download service that the row's inout and the
 * channel select. A new service object is created for each log row.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.LqHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewAgricInvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInvoiceFileDownServiceImpl;

/**
 * Scheduled task that downloads the applied batches (rim_down_log in gov_status 6 or 9) of each org with download
 * settings, and the Lq headers where the settings ask for them.
 */
public class InvoiceDownTask extends AbstractInvoiceDownTask {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownTask.class);

    @Override
    protected void execute(RequestContext requestContext, DynamicObject init, Long orgId, String taxNo, String dkType) {
        if ("5".equals(dkType) && "1".equals(init.getString("header_down"))) {
            new LqHeaderInvoiceDownServiceImpl().invoiceDown(init, requestContext, orgId, taxNo);
        }
        for (DynamicObject log : BusinessDataServiceHelper.load("rim_down_log", null, new QFilter[]{
                new QFilter("tax_no", "=", taxNo), new QFilter("gov_status", "in", new String[]{"6", "9"})})) {
            LOGGER.info("下载{}批次{}", taxNo, log.getString("taskno"));
            // getService never returns null, so every loaded log row gets a download call.
            getService(dkType, log.getString("inout")).invoiceDown(log, requestContext, orgId, taxNo);
        }
    }

    /**
     * 按日志的数据类型：6未勾选初始化、4发票文件、9农产品发票，其他为通道的进销项下载
     */
    private InvoiceDownService getService(String dkType, String inout) {
        if ("6".equals(inout)) {
            return new LqInputInvoiceInitDownServiceImpl();
        }
        if ("4".equals(inout)) {
            return new NewEtaxInvoiceFileDownServiceImpl();
        }
        if ("9".equals(inout)) {
            return new NewAgricInvoiceTableDownServiceImpl();
        }
        // Only here does the channel matter. For example, an inout of 1 on channel 5 uses the Lq
        // in/out service, while the same inout on channel 4 uses the new e-tax service.
        return "5".equals(dkType) ? new LqInOutInvoiceDownServiceImpl() : new NewEtaxDownServiceImpl();
    }
}

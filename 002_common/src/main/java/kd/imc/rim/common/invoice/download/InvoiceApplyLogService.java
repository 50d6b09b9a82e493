/*
 * Turns a list of initialization periods into pending rows in rim_down_log, one row per period. A
 * period is skipped when a log already exists for the same tax number, direction, channel invoice
 * type and date range. All new rows are saved together in one batch at the end.
 */
package kd.imc.rim.common.invoice.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 初始化期间的异步申请：只记待申请（gov_status 0）的下载日志，由申请任务逐条申请
 */
public class InvoiceApplyLogService {

    public void saveInitApplyLog(Long orgId, String taxNo, String dataType, String invoiceType, List<Map<String, Date>> initDateList) {
        List<DynamicObject> logs = new ArrayList<>(initDateList.size());
        for (Map<String, Date> period : initDateList) {
            // A period counts as already logged only when all five fields match, so a period that
            // differs only in its end date still gets a new row.
            QFilter[] filters = {new QFilter("tax_no", "=", taxNo), new QFilter("inout", "=", dataType),
                    new QFilter("aws_invoice_type", "=", invoiceType), new QFilter("invoice_startdate", "=", period.get("begin")),
                    new QFilter("invoice_enddate", "=", period.get("end"))};
            if (QueryServiceHelper.exists("rim_down_log", filters)) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            log.set("tax_no", taxNo);
            log.set("org", orgId);
            log.set("inout", dataType);
            // The local invoice type is derived from the channel type rather than passed in, so
            // the two fields on a row always agree.
            log.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
            log.set("aws_invoice_type", invoiceType);
            log.set("invoice_startdate", period.get("begin"));
            log.set("invoice_enddate", period.get("end"));
            log.set("sync_type", "2");
            log.set("gov_status", "0");
            log.set("apply_date", new Date());
            logs.add(log);
        }
        // The save runs even when every period was skipped, in which case it is given an empty
        // array.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}

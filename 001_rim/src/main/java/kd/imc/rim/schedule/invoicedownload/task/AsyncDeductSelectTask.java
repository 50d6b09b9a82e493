/*
 * Walks every rim_deduct_log row with status 1 and picks a query service by the row's channel type
 * and operation type, then lets that service query and write back the result. Operation type 3
 * gets the agricultural-handling service; any other type gets the select service. A failing row is
 * logged and the loop moves on to the next one.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * Scheduled task that queries the channel's results of the select and agricultural-handling requests still in
 * progress (rim_deduct_log status 1) and writes them back.
 */
public class AsyncDeductSelectTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        for (DynamicObject log : BusinessDataServiceHelper.load("rim_deduct_log", null, new QFilter[]{new QFilter("status", "=", "1")})) {
            String dkType = log.getString("dk_type");
            AsyncDeductSelectService service = "3".equals(log.getString("operate_type"))
                    ? DeductServiceFactory.newInstanceForAsyncAgricHandle(dkType) : DeductServiceFactory.newInstanceForAsyncDeductSelect(dkType);
            // A null service means the channel has no asynchronous query. Nothing here changes
            // such a row, so it keeps status 1 and is seen again on the next run.
            if (service == null) {
                LOGGER.info("收票通道{}不支持异步查询:{}", dkType, log.getString("task_no"));
                continue;
            }
            try {
                service.queryResult(log);
            } catch (Exception e) {
                LOGGER.error("异步查询处理结果失败:" + log.getString("task_no"), e);
            }
        }
    }
}

/*
 * Scheduled job that rechecks stored unchecked invoices. It loads rim_invoice_uncheck rows whose
 * check_status is not 1 and whose check_times is below a limit, then wraps each row in an
 * UnCheckListCheckTask. The tasks run on a small thread pool, and the job logs how many of them
 * returned a success result.
 */
package kd.imc.rim.common.invoice.check;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 未查验发票（rim_invoice_uncheck）定时查验：未查验成功且查验次数小于 max_check_times（默认3）的数据多线程查验
 */
public class UnCheckListScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(UnCheckListScheduleTask.class);

    /**
     * Columns loaded for each row, which is handed whole to its task.
     */
    private static final String FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_date,invoice_type,invoice_amount,"
            + "total_amount,check_code,collect_type,org,authenticate_flag,authenticate_time,select_time,tax_period,"
            + "deduction_purpose,not_deductible_type,effective_tax_amount,manage_status,company_seal,resource,"
            + "invoice_detail_tag,expense_status,check_status,check_time,check_result,check_times,update_time";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The limit comes from the job parameter max_check_times and defaults to 3; e.g. 3 selects
        // rows checked 0, 1 or 2 times.
        int maxTimes = map == null || map.get("max_check_times") == null ? 3
                : BigDecimalUtil.transDecimal(map.get("max_check_times")).intValue();
        QFilter filter = new QFilter("check_status", "!=", "1").or(new QFilter("check_status", "is null", null));
        filter.and(new QFilter("check_times", "<", maxTimes));
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice_uncheck", FIELDS, filter.toArray());
        // Returning early also avoids creating a thread pool of size zero, which
        // newFixedThreadPool rejects.
        if (rows.length == 0) {
            return;
        }
        List<UnCheckListCheckTask> tasks = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            tasks.add(new UnCheckListCheckTask(requestContext, row));
        }
        // At most 5 threads, and fewer when there are fewer rows.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(rows.length, 5));
        int success = 0;
        try {
            // invokeAll waits until every task is done; an exception from any future ends the
            // counting loop, and the pool is shut down in finally in every case.
            for (Future<JSONObject> future : pool.invokeAll(tasks)) {
                if (ResultContant.isSuccess(future.get())) {
                    success++;
                }
            }
        } catch (Exception e) {
            logger.error("未查验发票查验异常", e);
        } finally {
            pool.shutdown();
        }
        logger.info("未查验发票查验完成：{}条，成功{}条", rows.length, success);
    }
}

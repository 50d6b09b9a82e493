/*
 * Scheduled task that runs under a distributed lock, so only one run proceeds at a time. It loads
 * up to 50000 rim_down_log records whose gov_status is one of three codes and hands them to
 * InvoiceDownHelper.updateSuccessStatus. It then purges old rim_input_table rows in batches. When
 * the lock is held elsewhere, the run only logs and returns. The purge deletes rows with status 1
 * created more than a configured number of hours ago, repeating until a batch comes back short or
 * 50 rounds pass.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class SuccessStatusTask extends AbstractTask {


    private static final Log LOGGER = LogFactory.getLog(SuccessStatusTask.class);

    private static final String[] STATUS = new String[]{"2", "3", "8"};


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("统计成功数量定时任务执行开始... ");
        try (
                DLock lock = DLock.create("SuccessStatusLockTask", "SuccessStatusLockTask")
        ) {
            // tryLock does not wait, and try-with-resources closes the lock on every exit path.
            if (lock.tryLock()) {
                DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "batch_no,gov_status,success_num,modifytime,description", new QFilter[]{
                        new QFilter("gov_status", "in", STATUS)}, null, 50000);
                InvoiceDownHelper.updateSuccessStatus(logs);
                //删除进项表
                deleteInputTable();
            } else {
                LOGGER.info("SuccessStatusLockTask-Lock");
            }
        }
    }

    /**
     * 删除进项表头数据
     */
    private void deleteInputTable() {
        try {
            // At most 50 batches run per execution, so with a batch size of 50000 one run removes
            // at most 2,500,000 rows.
            for (int i = 0; i < 50; i++) {
                int result = deleteData();
                if (result == 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so the task itself still completes after the status
            // update.
            LOGGER.error("删除进项表头报错", e);
        }
    }

    /**
     * 删除单批数据
     *
     * @return 0 表示没有更多待删除数据
     */
    private int deleteData() {
        // The values 6 (hours) and 50000 (rows) are passed to the config lookup together with the
        // keys.
        int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(6, "max_delete_input_table");
        int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(50000, "max_delete_count");
        // The cutoff is now minus the configured hours; with 6, only rows created more than six
        // hours ago qualify.
        Date maxDate = DateUtils.addHour(new Date(), -maxHours);
        QFilter dateFilter = new QFilter("createtime", "<", maxDate).and("status", "=", "1");

        // 查询创建时间早于配置小时数的rim_input_table数据
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_input_table", new QFilter[]{dateFilter}, null, maxDeleteCount);
        if (!CollectionUtils.isEmpty(primaryKeys)) {
            DBUtils.deleteByIds("rim_input_table", primaryKeys);
            // A full batch returns 1 so the loop fetches again; for example, 50000 keys against a
            // limit of 50000 continues, while 1200 returns 0 and stops.
            return primaryKeys.size() < maxDeleteCount ? 0 : 1;
        }
        return 0;
    }

}

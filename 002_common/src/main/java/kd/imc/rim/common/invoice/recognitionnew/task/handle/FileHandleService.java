/*
 * Runs a persistent work queue of invoice file jobs held in rim_invoice_file_aws. Subclasses add
 * rows with insert and perform one job in doBusiness. The static dealQueue selects pending rows
 * and picks the subclass for each row from its down_type through newInstance. It runs the job
 * under a per-row distributed lock, saves the outcome and then calls success for completed rows.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleDownAndCreateImgService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;

/**
 * 发票文件处理队列（rim_invoice_file_aws）：insert 入队（status 0），dealQueue 逐条调用 doBusiness，成功置
 * status 1 并调用 success，失败累加 deal_times，达到 MAX_DEAL_TIMES 次置 status 2。
 */
public abstract class FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleService.class);

    /**
     * 下载发票文件并生成快照、pdf
     */
    public static final String DOWN_TYPE_IMG2 = "IMG2";

    /**
     * 按发票数据生成文件
     */
    public static final String DOWN_TYPE_GEN = "GEN";

    /**
     * Limits the attempts per row. A row that fails three runs ends with deal_times 3 and status
     * 2, and the queue query no longer selects it.
     */
    public static final int MAX_DEAL_TIMES = 3;

    /**
     * @return 没有对应处理类型时为null
     */
    public static FileHandleService newInstance(String downType) {
        if (DOWN_TYPE_IMG2.equals(downType)) {
            return new FileHandleDownAndCreateImgService();
        }
        if (FileHandleMultiTenantDownService.DOWN_TYPE_MULTI.equals(downType)) {
            return new FileHandleMultiTenantDownService();
        }
        return null;
    }

    public abstract void insert(String id, JSONObject object);

    /**
     * @return 处理完成
     */
    public abstract boolean doBusiness(DynamicObject object);

    /**
     * Hook for follow-up work, called only after the row has been saved with status 1; the default
     * does nothing.
     */
    public void success(DynamicObject object) {
    }

    /**
     * 处理待处理的队列数据
     *
     * @param top 本次最多处理条数
     * @return 处理成功条数
     */
    public static int dealQueue(int top) {
        // Selects rows oldest update_time first, at most top of them. A failed row gets a fresh
        // update_time, so it moves behind rows that have waited longer.
        QFilter filter = new QFilter("status", "=", "0").and(new QFilter("deal_times", "<", MAX_DEAL_TIMES));
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice_file_aws",
                "id,serial_no,status,deal_times,update_time,down_type,attachment_name,download_url,file_type,snapshot_url,ofd_url",
                new QFilter[]{filter}, "update_time", top);
        int count = 0;
        for (DynamicObject row : rows) {
            FileHandleService service = newInstance(row.getString("down_type"));
            // Rows with an unknown down_type stay at status 0 with unchanged deal_times, so every
            // run selects and logs them again.
            if (service == null) {
                logger.info("文件处理类型不存在：{}-{}", row.getPkValue(), row.getString("down_type"));
                continue;
            }
            try (DLock lock = DLock.create("rim.filehandle." + row.getPkValue(), "file handle")) {
                // A row whose lock is held by another runner is skipped without touching
                // deal_times, so contention is not counted as a failure.
                if (!lock.tryLock()) {
                    continue;
                }
                // An exception from doBusiness is not caught here: try-with-resources releases the
                // lock and the exception leaves dealQueue, ending the batch.
                boolean done = service.doBusiness(row);
                row.set("update_time", new Date());
                if (done) {
                    row.set("status", "1");
                } else {
                    row.set("deal_times", row.getInt("deal_times") + 1);
                    if (row.getInt("deal_times") >= MAX_DEAL_TIMES) {
                        row.set("status", "2");
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{row});
                if (done) {
                    count++;
                    service.success(row);
                }
            }
        }
        return count;
    }
}

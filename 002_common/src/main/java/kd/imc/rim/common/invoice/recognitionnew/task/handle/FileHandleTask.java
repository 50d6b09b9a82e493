/*
 * Scheduled entry point that drains the file-handling queue once per run through
 * FileHandleService.dealQueue and logs how many jobs succeeded.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票文件处理队列定时任务，每次最多处理 top 条（默认100）
 */
public class FileHandleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FileHandleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A missing parameter map or top key gives 100. Otherwise the value is converted through
        // BigDecimalUtil.transDecimal and truncated by intValue.
        int top = map == null || map.get("top") == null ? 100 : BigDecimalUtil.transDecimal(map.get("top")).intValue();
        int count = FileHandleService.dealQueue(top);
        logger.info("发票文件处理完成{}条", count);
    }
}

/*
 * Recomputes each download log's success count from the input-table rows that carry its batch
 * number and have status 1. Only logs whose count went up are saved.
 */
package kd.imc.rim.common.invoice.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下载日志的统计
 */
public class InvoiceDownHelper {

    /**
     * 成功数为进项表中该批次已存入台账（status 1）的张数；这些行到期会被清理，所以成功数只增不减
     */
    public static void updateSuccessStatus(DynamicObject[] downLogs) {
        List<String> batchNos = new ArrayList<>(downLogs.length);
        for (DynamicObject log : downLogs) {
            batchNos.add(log.getString("batch_no"));
        }
        Map<String, Integer> counts = new HashMap<>();
        // One query covers every batch, and each returned row adds 1 to its batch's tally, so a
        // batch with 3 stored rows gets 3.
        QueryServiceHelper.query("rim_input_table", "batch_no", new QFilter[]{new QFilter("batch_no", "in", batchNos),
                new QFilter("status", "=", "1")}).forEach(row -> counts.merge(row.getString("batch_no"), 1, Integer::sum));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject log : downLogs) {
            int count = counts.getOrDefault(log.getString("batch_no"), 0);
            // Only a larger count is written: a log holding 5 whose table now shows 2, because
            // rows were purged, keeps 5 and is not saved.
            if (count > log.getInt("success_num")) {
                log.set("success_num", count);
                log.set("description", String.format(ResManager.loadKDString("成功下载%s张", "InvoiceDownHelper_0", "imc-rim-common"), count));
                log.set("modifytime", new Date());
                changed.add(log);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}

/*
 * Runs the download for channel 4. It first checks that the taxpayer has not switched the channel
 * off, then takes a distributed lock per log id. It asks the channel for invoices either by the
 * applied batch (taskno) or by the log's date range, and writes any returned invoices to the input
 * table. It then sets the log's status fields by outcome and saves the log. The raw channel result
 * is returned to the caller.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

/**
 * 新电子税局通道：下载已申请批次（日志 taskno）的发票
 */
public class NewEtaxDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxDownServiceImpl.class);

    public NewEtaxDownServiceImpl() {
        // Code 4 drives the off-switch check, the choice of deduction service and the source
        // written on every row.
        this.dkType = "4";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        if (checkOffFlag(dkType, taxNo)) {
            // An off switch returns a failure without touching or saving the log.
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxDownServiceImpl_0", "imc-rim-common"));
        }
        // The lock key contains the log id, so two runs on the same log cannot overlap while
        // different logs proceed in parallel. try-with-resources closes the lock on every exit.
        try (DLock lock = LockUtils.createDLockByMd5("rim.newetaxCollectinvoicedata-" + downLog.get("id"), "NewEtaxDownServiceImpl.lock")) {
            // A log that is already locked returns a failure at once, again without saving the
            // log.
            if (!lock.tryLock()) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxDownServiceImpl_1", "imc-rim-common"));
            }
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            // Async taxpayers send the channel batch number that was recorded at application time.
            if (InvoiceDownloadConstant.isAsyncDown(taxNo)) {
                param.put("batchNo", downLog.getString("taskno"));
            } else {
                // 非异步的纳税人申请时没有向通道申请批次，按日志的开票日期区间全量下载
                param.put("startTime", DateUtils.format(downLog.getDate("invoice_startdate")));
                param.put("endTime", DateUtils.format(downLog.getDate("invoice_enddate")));
            }
            param.put("dataType", downLog.getString("inout"));
            param.put("invoiceType", downLog.getString("aws_invoice_type"));
            JSONObject result = downLoadInvoices(param, orgId);
            LOGGER.info("新电子税局下载{}-{}:{}", taxNo, downLog.getString("taskno"), ResultContant.isSuccess(result));
            // A null result is given the plain failure code and so lands in the last branch.
            String errcode = result == null ? ErrorType.FAIL.getCode() : result.getString("errcode");
            // Data is read only from a successful result. A success without a data object falls
            // through to the errcode checks, and unless its code is a handling code it ends in the
            // last branch.
            JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
            if (data != null) {
                JSONArray invoices = data.getJSONArray("invoices");
                // total_num becomes the size of this response, or 0 when there is no invoices
                // array. Status 1 with data type 3 means rows with inout 1 also reach the ledger.
                insertInputOutDataToTmp(downLog, data, downLog.getString("inout"), invoices == null ? 0 : invoices.size(), "1", "3");
                downLog.set("gov_status", "8");
                downLog.set("download_errcode", "3");
                setDescription(downLog, (String) null);
            } else if (ErrorType.ETAX_HANDLING.getCode().equals(errcode) || ErrorType.ETAX_HANDLING_1.getCode().equals(errcode)) {
                downLog.set("gov_status", "9");
                downLog.set("download_errcode", "4");
                setDescription(downLog, result);
            } else {
                downLog.set("gov_status", "7");
                downLog.set("download_errcode", "6");
                setDescription(downLog, result);
            }
            // The log is saved while the lock is still held, so its new status is stored before
            // another run can take the same log.
            downLog.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return result;
        }
    }

    /**
     * 发票按给定状态和数据类型写入进项表，日志的下载张数为 totalNum
     */
    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
        // Unlike insertInputOutDataSyncLog, total_num is overwritten with totalNum rather than
        // added to, and it is set even when there is no invoices array.
        JSONArray invoices = dataJson.getJSONArray("invoices");
        if (invoices != null) {
            saveInputTable(invoices, downLog.getString("batch_no"), dkType, dataType, status,
                    DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")), inout, downLog.getString("tax_no"));
        }
        downLog.set("total_num", totalNum);
    }
}

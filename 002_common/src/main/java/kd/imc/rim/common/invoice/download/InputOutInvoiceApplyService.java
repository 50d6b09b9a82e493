/*
 * Drives download applications for one tax number. For each configured data type and invoice type,
 * it first applies for any listed history periods that have no log or whose latest log failed,
 * then for the current month up to the day before the apply date. The channel call itself is left
 * to subclasses in applyInputOutDownInvoice. convertApplyResult shapes a success answer, and
 * dealResult writes it into a rim_down_log row, new or reused by id. Earlier logs decide what to
 * apply next, so their start and end dates, status and apply date are the state every step shares.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 进销项发票下载申请：按组织的下载设置（rim_down_init：output_download 进销项类型、invoice_type 发票类型）向通道申请，
 * 申请结果写下载日志 rim_down_log（gov_status 0待申请 6已申请 7失败 8已下载 9通道处理中，taskno 为通道的批次号）
 */
public abstract class InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(InputOutInvoiceApplyService.class);

    /**
     * 先申请初始化期间，再申请本月至昨天
     */
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // One distributed lock per tax number makes a concurrent run for the same tax number
        // return at once instead of applying twice; try-with-resources closes it on exit.
        try (DLock lock = LockUtils.createDLockByMd5("InvoiceDownApplyLock-" + taxNo, "InvoiceDownApplyLock")) {
            if (!lock.tryLock()) {
                return;
            }
            // Both settings are multi-value strings split by CommonUtils, and every data type is
            // paired with every invoice type.
            for (String dataType : CommonUtils.getMultiValues(initDynamicObject.getString("output_download"))) {
                for (String invoiceType : CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"))) {
                    // Pairs not offered for download, such as output for customs payment forms,
                    // are skipped before any log is read.
                    if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                        continue;
                    }
                    // A null list means no history periods; the current period is still applied
                    // below.
                    for (Map<String, Date> period : initDateList == null ? Collections.<Map<String, Date>>emptyList() : initDateList) {
                        Pair<Boolean, Long> apply = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, period.get("begin"), period.get("end"));
                        // Applies only when isApplyHistory says so, passing a failed log's id so
                        // that log is reused rather than duplicated.
                        if (apply.getLeft()) {
                            applyInputOutDownInvoice(apply.getRight(), initDynamicObject, invoiceType, dataType, orgId, taxNo, period.get("begin"), period.get("end"));
                        }
                    }
                    applyCurrentData(initDynamicObject, invoiceType, dataType, orgId, taxNo);
                }
            }
        } catch (Exception e) {
            LOGGER.error("进销项申请失败:" + taxNo, e);
        }
    }

    public abstract JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                                        Long orgId, String taxNo, Date begin, Date end);

    /**
     * 海关缴款书和代扣代缴完税凭证只有进项
     */
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // For example, a customs form with inout "2" gives false and with "1" gives true; every
        // other type gives true for any inout.
        boolean inputOnly = InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType);
        return !inputOnly || "1".equals(inout);
    }

    /**
     * 申请本月1日（已申请过的从上次截止日次日）至昨天；上次申请失败的按原区间、原日志重新申请
     */
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        // With an apply date on day 15, end is day 14 and begin day 1. On day 1, end is the
        // previous month's last day and begin that month's first day.
        Date end = DateUtils.addDay(DateUtils.trunc(getApplyDate()), -1);
        Date begin = DateUtils.getFirstDateOfMonth(end);
        // Looks at normal (sync_type 2) logs whose end date falls in this window; the one with the
        // latest end date decides.
        DynamicObject last = getLogDynamicObject(taxNo, invoiceType, dataType, "2", begin, end).getLeft();
        Long logId = null;
        if (last != null) {
            // A failed latest log is reapplied from its own start date and reuses its id. For
            // example, a failed log for days 1 to 10 leads to one application for day 1 to end.
            if ("7".equals(last.getString("gov_status"))) {
                logId = last.getLong("id");
                begin = last.getDate("invoice_startdate");
            } else if (last.getDate("invoice_enddate").before(end)) {
                begin = DateUtils.addDay(last.getDate("invoice_enddate"), 1);
            } else {
                return;
            }
        }
        applyInputOutDownInvoice(logId, initDynamicObject, invoiceType, dataType, orgId, taxNo, begin, end);
    }

    /**
     * 申请日期：配置 down_date，未配置为今天
     */
    public static Date getApplyDate() {
        String downDate = RimConfigUtils.getConfig("down_date");
        // down_date lets a configured date replace today, which shifts the window computed in
        // applyCurrentData.
        return StringUtils.isEmpty(downDate) ? new Date() : DateUtils.stringToDate(downDate);
    }

    /**
     * 该期间没有申请日志，或最近一次申请失败（沿用其日志id）时需要申请
     */
    public Pair<Boolean, Long> isApplyHistory(DynamicObject initDynamicObject, String invoiceType, String dataType, String taxNo, Date begin, Date end) {
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "id,gov_status", new QFilter[]{
                new QFilter("tax_no", "=", taxNo), new QFilter("inout", "=", dataType), new QFilter("aws_invoice_type", "=", invoiceType),
                new QFilter("invoice_startdate", "=", begin), new QFilter("invoice_enddate", "=", end)}, "apply_date desc", 1);
        if (logs.isEmpty()) {
            return Pair.of(Boolean.TRUE, null);
        }
        // A log that has not failed means no application, though its id is still returned;
        // divideObject reads the id only when the left value is true.
        return Pair.of("7".equals(logs.get(0).getString("gov_status")), logs.get(0).getLong("id"));
    }

    /**
     * 当天是申请日起 tryDays 天内，或是指定的申请日
     */
    public boolean checkDays(int day, int applyDay, int tryDays, List<String> appointDays) {
        // With applyDay 5 and tryDays 3, days 5, 6 and 7 pass; tryDays 0 or below still allows day
        // 5. appointDays are compared as strings, so "08" does not match day 8.
        return appointDays.contains(String.valueOf(day)) || (day >= applyDay && day < applyDay + Math.max(tryDays, 1));
    }

    /**
     * 截止日在 begin 至 end 的最近一条申请日志（没有时为 null）及条数
     */
    public Pair<DynamicObject, Integer> getLogDynamicObject(String taxNo, String invoiceType, String dataType, String syncType, Date begin, Date end) {
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "id,gov_status,invoice_startdate,invoice_enddate", new QFilter[]{
                new QFilter("tax_no", "=", taxNo), new QFilter("inout", "=", dataType), new QFilter("aws_invoice_type", "=", invoiceType),
                new QFilter("sync_type", "=", syncType), new QFilter("invoice_enddate", ">=", begin), new QFilter("invoice_enddate", "<=", end)},
                "invoice_enddate desc");
        // The count covers all matching logs, not just the returned first one.
        return Pair.of(logs.isEmpty() ? null : logs.get(0), logs.size());
    }

    public JSONObject convertApplyResult(String taskNo, String dataType, String invoiceType, Date begin, Date end) {
        return convertApplyResult(taskNo, dataType, invoiceType, begin, end, null);
    }

    /**
     * 申请成功的结果：taskNo 通道批次号，batchNo 本地下载批次号（进项表按它归集）
     */
    public JSONObject convertApplyResult(String taskNo, String dataType, String invoiceType, Date begin, Date end, String serialNo) {
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("taskNo", taskNo);
        // Each call makes a new batchNo, so a reapplied log gets a new batch even when its id is
        // reused.
        result.put("batchNo", UUID.randomUUID());
        result.put("dataType", dataType);
        result.put("invoiceType", invoiceType);
        result.put("startDate", begin);
        result.put("endDate", end);
        result.put("serialNo", serialNo);
        return result;
    }

    public DynamicObject dealResult(JSONObject result, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo) {
        // The invoice type is taken from the result, and syncType stays null, which dealResult
        // turns into 2.
        return dealResult(result, initDynamicObject, logId, orgId, taxNo, result.getString("invoiceType"), null);
    }

    /**
     * 申请成功时写下载日志（有 logId 时更新该日志）为已申请；syncType 为空时是普通申请 2
     */
    public DynamicObject dealResult(JSONObject result, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo,
                                    String invoiceType, String syncType) {
        // A failed result writes nothing and returns null, so any earlier log is left as it was.
        if (!ResultContant.isSuccess(result)) {
            return null;
        }
        DynamicObject log = logId == null ? null : BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
        // When logId is null or loads nothing, a new log is created instead.
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        }
        Date now = new Date();
        log.set("tax_no", taxNo);
        log.set("org", orgId);
        log.set("inout", result.getString("dataType"));
        log.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
        log.set("aws_invoice_type", invoiceType);
        log.set("taskno", result.getString("taskNo"));
        log.set("batch_no", result.getString("batchNo"));
        log.set("serial_no", result.getString("serialNo"));
        log.set("invoice_startdate", result.getDate("startDate"));
        log.set("invoice_enddate", result.getDate("endDate"));
        log.set("sync_type", StringUtils.defaultIfEmpty(syncType, "2"));
        // Status 6 with zero counts and a cleared error code and description resets a reused
        // failed log so that it reads as freshly applied.
        log.set("gov_status", "6");
        log.set("download_errcode", "");
        log.set("total_num", 0);
        log.set("success_num", 0);
        log.set("description", null);
        log.set("apply_date", now);
        log.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }
}

/*
 * Requests initial unchecked-invoice data from the deduction API for one tax number, once per
 * entry in INIT_INVOICE_TYPES. divideObject takes a distributed lock for the tax number and, from
 * a configured day of the month onward, calls applyCurrentData for each type with data type "6".
 * applyCurrentData checks this month's rim_down_log entries and applies only when there are none
 * or the newest has gov_status 7, so repeated runs in one month do not apply again.
 * applyInputOutDownInvoice sends the request and, on success, passes the returned pclsh to the
 * parent's convertApplyResult and dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企未勾选发票初始化数据申请
 */
public class LqInputInvoiceInitApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputInvoiceInitApplyServiceImpl.class);

    /**
     * Each entry drives one application in divideObject; the HGJKS and WITHHOLDING entries select
     * pzzl 03 and 05 in applyInputOutDownInvoice.
     */
    private static final String[] INIT_INVOICE_TYPES = {"", InputInvoiceTypeEnum.HGJKS.getAwsType(), InputInvoiceTypeEnum.WITHHOLDING.getAwsType()};

    @Override
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        String lockKey = "InvoiceDownInitApplyLock-" + taxNo;
        // try-with-resources releases the lock on every path; when another run holds it, tryLock
        // fails and nothing is applied for this tax number.
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "InvoiceDownInitApplyLock")) {
            if (lock.tryLock()) {
                LOGGER.info("开始申请未勾选发票初始化数据:{}", taxNo);
                Calendar cal = Calendar.getInstance();
                Date dateNow = new Date();
                cal.setTime(dateNow);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // Applications start only on or after this day of the month; with a configured
                // value of 10, days 1 to 9 skip the loop.
                int startDay = InvoiceDownloadConstant.getPageSizeFromConfig(2, "lq_init_apply_days");
                if (day >= startDay) {
                    for (String invoiceType : INIT_INVOICE_TYPES) {
                        applyCurrentData(initDynamicObject, invoiceType, "6", orgId, taxNo);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure from locking or applying is logged and swallowed, so callers never see
            // it; an exception for one type also skips the types after it in the loop.
            LOGGER.error("乐企初始化申失败:" + taxNo, e);
        }
    }

    @Override
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
        QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        Date endDate = new Date();
        // A negative configured value falls back to 2, while 0 keeps the start in the current
        // month.
        int month = InvoiceDownloadConstant.getPageSizeFromConfig(2, "input_init_current");
        if (month < 0) {
            month = 2;
        }
        // startDate is day 1 of the month that lies month months back; with month 2 in month M it
        // is day 1 of M-2, and only its year-month reaches the API as kpyf.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(endDate, -month));
        // Unlike startDate, the log lookup covers only the current calendar month, so the check is
        // per type per month.
        QFilter startFilter = new QFilter("invoice_enddate", ">=", DateUtils.getFirstDateOfMonth(endDate));
        QFilter endFilter = new QFilter("invoice_enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "id,taskno,invoice_type,gov_status,invoice_enddate,download_errcode,apply_date",
                new QFilter[]{invoiceTypeFilter, dataTypeFilter, taxNoFilter, startFilter, endFilter},
                "invoice_enddate desc");
        if (!CollectionUtils.isEmpty(collection)) {
            // 本月最新一条记录状态为7时重新申请
            DynamicObject logObj = collection.get(0);
            String govStatus = logObj.getString("gov_status");
            if ("7".equals(govStatus)) {
                // A new application passes the newest log's id as logId, while the else branch
                // passes null; initDynamicObject is null in both calls.
                applyInputOutDownInvoice(logObj.getLong("id"), null, invoiceType, dataType, orgId, taxNo, startDate, endDate);
            }
        } else {
            applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }
    }

    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject param = new JSONObject();
        param.put("api_type", "WGXSJCSHQDXZSQDKGX");
        param.put("nsrsbh", taxNo);
        param.put("ywlx", "01");
        param.put("pzzl", "01");
        // pzzl defaults to 01; the HGJKS type switches it to 03, and the WITHHOLDING type to 05
        // and also adds kjywrsbh with the same tax number.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            param.put("pzzl", "03");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            param.put("pzzl", "05");
            param.put("kjywrsbh", taxNo);
        }
        param.put("kpyf", DateUtils.format(begin, "yyyyMM"));
        JSONObject result = null;
        try {
            result = LqConvertUtil.invokeService(param, "DeductApiService");
        } catch (Exception e) {
            LOGGER.error("未勾选初始化申请失败" + taxNo, e);
            // A thrown call becomes a 0203 failure object, so the success check below skips
            // recording and that failure is returned.
            result = ResultContant.createJSONObject("0203",
                    ResManager.loadKDString("未勾选初始化申请失败", "LqInputInvoiceInitApplyServiceImpl_0", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("初始化申请返回{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String pclsh = data.getString("pclsh");
            // The raw response is replaced by convertApplyResult's output, which is what
            // dealResult stores and what the caller receives.
            result = convertApplyResult(pclsh, dataType, invoiceType, begin, end);
            super.dealResult(result, initDynamicObject, logId, orgId, taxNo);
        }
        return result;
    }
}

/*
 * Downloads invoice header records for one tax number from a remote service through LqConvertUtil,
 * for each configured invoice type, over a date window that ends yesterday, and stores them in the
 * sync ledger. invoiceDown builds one shared request object holding the window and page size, then
 * calls downHeaderInvoice once per type. That method takes a per-tax-number distributed lock,
 * fetches the first page, opens a sync log, and passes the remaining pages to downSurplusInvoice,
 * which follows the scrollId returned by each page. insertHeaderSyncLog converts each page's rows,
 * writes them, adds to the log's total and saves the log after every page. The shared request
 * object is changed by each call (fplx, currpage, scrollId).
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 表头数据抽取
 */
public class LqHeaderInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(LqHeaderInvoiceDownServiceImpl.class);

    /**
     * 按配置的天数（默认当月）逐个发票类型下载乐企表头发票数据，返回最后一个类型的结果
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载乐企风险发票{}", taxNo);
        Date beginDate = downInit.getDate("begin");
        // A zero org id falls back to the org of the request context.
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }

        // When download type "5" is switched off for this tax number, a failure is returned before
        // any request is sent.
        if (checkOffFlag("5", taxNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "LqHeaderInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        List<String> invoiceTypes = CommonUtils.getMultiValues(downInit.getString("invoice_type"));
        // The window always ends yesterday.
        Date endDate = DateUtils.addDay(new Date(), -1);
        //配置下载天数
        String dayConfig = RimConfigUtils.getConfig("rim_deduction", "lq_header_days");
        Date startDate = null;
        // lq_header_days counts back from yesterday. A value that does not parse is ignored, which
        // leaves startDate null and so falls back to month start.
        if(StringUtils.isNotEmpty(dayConfig)) {
            try {
                int days = Integer.parseInt(dayConfig.trim());
                startDate = DateUtils.addDay(endDate, -days);
            } catch (NumberFormatException e) {
            }
        }
        // Without a usable day count the window runs from the first day of yesterday's month to
        // yesterday; if yesterday was the 1st, the window is that single day.
        if (startDate == null) {
            startDate = DateUtils.getFirstDateOfMonth(endDate);
        } else {
            // When DateUtils.isMonth is false for the pair, the end is moved to the last day of
            // the start's month, so one query never spans months. For example, with yesterday the
            // 10th and 15 days, the start falls in the previous month and the end becomes that
            // month's last day.
            if(!DateUtils.isMonth(endDate, startDate)) {
                endDate = DateUtils.getLastDateOfMonth(startDate);
            }
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("api_type", "FPTSTXXXCX");
        // The page size comes from configuration, with 1000 as the default; it is also used later
        // to work out the page count.
        int pagesize = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "lq_header_down_size");
        param.put("pagesize", pagesize);
        param.put("qsrq", DateUtils.format(startDate, "yyyyMMdd"));
        param.put("zzrq", DateUtils.format(endDate, "yyyyMMdd"));

        // With no invoice types the loop never runs and this success object is returned.
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        // currpage and scrollId are reset for every type because downSurplusInvoice leaves the shared
        // param at its last page and scroll. Only the last type's result is returned, so an earlier failure
        // is hidden.
        for (String invoiceType : invoiceTypes) {
            param.put("currpage", "1");
            param.remove("scrollId");
            resultJson = downHeaderInvoice(invoiceType, orgId, taxNo, beginDate, param);
        }
        return resultJson;
    }

    private JSONObject downHeaderInvoice(String invoiceType, Long orgId, String taxNo, Date beginDate, JSONObject param) {

        Long longType = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
        // Customs payment and withholding types are rejected here, so they are never requested.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(longType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(longType)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("海关缴款书不支持", "LqHeaderInvoiceDownServiceImpl_1", "imc-rim-common"));
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        String fplx = InvoiceDownloadConstant.getLqTypeByAwsType(invoiceType);
        // A type with no remote mapping is skipped with a success result and no request.
        if (StringUtils.isEmpty(fplx)) {
            return resultJson;
        }
        param.put("fplx", fplx);
        String batchNo = getDownBatchNo();
        // The lock is keyed per tax number, so header downloads for the same tax number do not
        // overlap. If tryLock fails, nothing is fetched and the initial success object is
        // returned.
        String key = "rim.lqHeadercollectinvoicedata-" + taxNo;
        try (DLock lock = LockUtils.createDLockByMd5(key, "LqHeaderInvoiceDownServiceImpl.lock")) {
            if (lock.tryLock()) {
                resultJson = downLoadInvoices(param, orgId);
                if (!ResultContant.isSuccess(resultJson)) {
                    return resultJson;
                }
                JSONObject data = resultJson.getJSONObject("data");
                if (data != null) {
                    int count = data.getIntValue("count");
                    int pagesize = param.getInteger("pagesize");
                    // Ceiling division: a count of 2500 with page size 1000 gives 3 pages, and a
                    // count of 0 gives 0.
                    int totalPages = count % pagesize == 0 ? count / pagesize : (count / pagesize) + 1;
                    JSONArray invoices = CommonUtils.getJsonValue(data, JSONArray.class, "fptxxxmx", "fpfxxxmx");
                    if (!CollectionUtils.isEmpty(invoices)) {
                        // A sync log is opened only when the first page has rows; otherwise no
                        // further pages are fetched.
                        DynamicObject syncLog = getDownLogDynamicObject(batchNo, batchNo, orgId, taxNo, 0, "1", longType);
                        Date startDate = DateUtils.stringToDate(param.getString("qsrq"), "yyyyMMdd");
                        Date endDate = DateUtils.stringToDate(param.getString("zzrq"), "yyyyMMdd");
                        syncLog.set("invoice_startdate", startDate);
                        syncLog.set("invoice_enddate", endDate);
                        syncLog.set("aws_invoice_type", invoiceType);

                        // The first page is stored before the loop over pages 2 onward, which
                        // starts from the first page's scrollId.
                        insertHeaderSyncLog(syncLog, taxNo, data, beginDate, invoiceType);
                        downSurplusInvoice(syncLog, param, totalPages, orgId, beginDate, invoiceType, data.getString("scrollId"));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a later page, returns a failure, while pages
            // already saved stay saved.
            LOGGER.error("下载表头数据失败" + taxNo, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载表头数据失败", "LqHeaderInvoiceDownServiceImpl_2", "imc-rim-common"));
        }
        return resultJson;
    }

    private void downSurplusInvoice(DynamicObject syncLog, JSONObject paramJson, int page,
                                    Long orgId, Date beginDate, String invoiceType, String scrollId) {
        // Stops when there is only one page or when the first response gave no scroll id.
        if (page <= 1 || StringUtils.isBlank(scrollId)) {
            return;
        }
        JSONObject result = null;
        // Each request carries the scrollId from the previous successful response. A failed page
        // is skipped, and the next page is sent with the same scrollId.
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            paramJson.put("currpage", String.valueOf(currentPage));
            paramJson.put("scrollId", scrollId);
            result = downLoadInvoices(paramJson, orgId);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                // The tax number is read back from the sync log instead of being passed in.
                insertHeaderSyncLog(syncLog, syncLog.getString("tax_no"), data, beginDate, invoiceType);
                scrollId = data.getString("scrollId");
                // A blank scroll id ends paging early, even if the computed page count is larger.
                if (StringUtils.isBlank(scrollId)) {
                    return;
                }
            }
        }

    }

    /**
     * 将表头发票数据写入同步台账，并累加保存同步日志的发票数量
     */
    private void insertHeaderSyncLog(DynamicObject syncLog, String taxNo, JSONObject dataJson, Date beginDate, String invoiceType) {
        // Rows are read from the fptxxxmx or fpfxxxmx key, and an empty page changes nothing.
        JSONArray dataArray = CommonUtils.getJsonValue(dataJson, JSONArray.class, "fptxxxmx", "fpfxxxmx");
        if (CollectionUtils.isEmpty(dataArray)) {
            return;
        }
        LOGGER.info("表头下载入同步台账日志表:{},发票数量:{}", taxNo, dataArray.size());
        JSONObject newInvoice = null;
        JSONArray newDataArray = new JSONArray();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            newInvoice = LqConvertUtil.convertInvoiceMainInfo(invoice, invoiceType);
            // Each converted row is tagged with downResource "inputHeader".
            newInvoice.put("downResource", "inputHeader");
            newDataArray.add(newInvoice);
        }
        // total_num builds up across pages because the same log object is passed for every page.
        // Since the log is saved after each page, a later failure still leaves earlier counts
        // stored.
        int totalNum = syncLog.getInt("total_num");
        totalNum += dataArray.size();
        insertHeaderSyncAccount(syncLog, beginDate, newDataArray);
        syncLog.set("total_num", totalNum);
        syncLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{syncLog});
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        return LqConvertUtil.invokeService(bodyParam);
    }
}

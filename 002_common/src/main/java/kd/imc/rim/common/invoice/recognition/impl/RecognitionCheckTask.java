/*
 * Runs invoice recognition for one uploaded file on the current node, choosing a service by file
 * type. The constructor calls the parent's saveCacheFile with the waiting state. execute restores
 * the captured request context and calls getLocalInvoiceResult. Unless businessParam carries
 * noDealFlag, it then calls dealSuccess. On any throwable it caches the fail state and a trace-id
 * message, then returns an empty JSONObject. getLocalInvoiceResult fixes the org and user, then
 * tries the services in a fixed order, falling through while the errcode is not "0000".
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;

/**
 * @description: RecognitionCheckTask
 */
public class RecognitionCheckTask extends RecognitionCheckParentTask {


    public RecognitionCheckTask(final RequestContext ctx, String source, final String pageId, final JSONObject businessParam, final Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
        saveCacheFile(pageId, url, waiting);
    }

    @Override
    public JSONObject execute() {
        logger.info("begin local RecognitionCheckTask :{},{}", url, fileName);
        try {
            // Installs the submitter's context on this worker thread; getLocalInvoiceResult reads
            // and even changes the org on it.
            RequestContext.copyAndSet(ctx);
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            JSONObject invoiceResult = getLocalInvoiceResult();
            logger.info("发票助手本地上传最终数据返回：{}-{}", pageId, invoiceResult);
            Object noDealFlag = businessParam.get("noDealFlag");
            // Only an absent noDealFlag key triggers dealSuccess.
            if (noDealFlag == null) {
                dealSuccess(invoiceResult, pageId);
            }
            return invoiceResult;
        } catch (Throwable t) {
            logger.info("RecognitionCheckTask throwable:{}", t);
            saveCacheFile(pageId, url, fail);
            // Every failure, including business exceptions, is cached with the same generic
            // message containing the trace id.
            saveCacheCause(pageId, url, fail, String.format(ResManager.loadKDString("程序错误：[%s]", "RecognitionCheckTask_0", "imc-rim-common"), ctx.getTraceId()));
        }
        return new JSONObject();
    }

    /**
     * 获取处理后的发票信息,本地执行
     */
    private JSONObject getLocalInvoiceResult() throws Exception {
        JSONObject invoiceResult = new JSONObject();
        // A positive orgId in customParam replaces the context org and is also written back into
        // the thread's RequestContext, so the later services see it.
        Long orgId = RequestContext.get().getOrgId();
        if (customParam != null) {
            try {
                long org = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
                if (org > 0) {
                    orgId = org;
                    RequestContext.get().setOrgId(org);
                }
            } catch (Exception e) {
                //不影响主流程
            }
        }
        if (businessParam != null) {
            long rim_user = BigDecimalUtil.transDecimal(businessParam.get("rim_user")).longValue();
            // When rim_user converts to a value below 1, the current user id is stored in
            // businessParam instead.
            if (rim_user < 1) {
                businessParam.put("rim_user", RequestContext.get().getCurrUserId());
            }
        }
        // Trace for a pdf whose voucher service returns errcode "0001": it is not zip or xml, so
        // it skips the second step, is not a zip, is not Excel, and ends in
        // RecognitionCheckService.
        boolean isNeedDeal = FileUtils.checkFileType(fileName, "zip", "ofd", "pdf");//zip、ofd、pdf走新服务
        if (isNeedDeal) {
            ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
            invoiceResult = electAccVoucherService.dealVoucher(url, fileName, orgId, businessParam, null);
        }
        boolean isZipXmlEI = FileUtils.checkFileType(fileName, "zip", "xml");
        // For a plain xml file the first step is skipped, so invoiceResult has no errcode and this
        // branch is always taken.
        if (isZipXmlEI && !"0000".equals(invoiceResult.getString("errcode"))) { //走新服务部分分支解析异常，继续走老服务解析
            invoiceResult = EInvoiceZipXmlDealService.analysisAndCheckSave(url, fileName, orgId, businessParam, null);
        }
        //校验新服务是否处理异常
        String xbrlErrCode = invoiceResult.getString("errcode");
        // A missing or empty errcode counts as failure, the same as any code other than "0000".
        boolean dealResult = StringUtils.isEmpty(xbrlErrCode) || !xbrlErrCode.equals("0000");
        boolean isZip = FileUtils.checkFileType(fileName, "zip");
        // Zip files never reach the Excel or image recognition services, so a zip that fails both
        // earlier steps returns the last failing result.
        if (dealResult && !isZip) {
            if (FileUtils.isExcel(fileName)) {
                invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, fileName, null, businessParam);
            } else {
                logger.info("RecognitionCheckTask识别url:{}{}", fileName, url);
                invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, null, businessParam);
            }
        }
        return invoiceResult;
    }
}

/*
 * Runs invoice recognition for one uploaded file by sending it to a remote tenant node and
 * returning that node's answer. The constructor immediately calls the parent's saveCacheFile with
 * the waiting state for this pageId and url. execute then restores the captured request context
 * and calls getRemoteInvoiceResult. Unless businessParam carries noDealFlag, it then calls
 * dealSuccess on the result. Any throwable is logged, the fail state and an error message are
 * cached, and an empty JSONObject is returned. getRemoteInvoiceResult builds the parameter map,
 * chooses the org id, posts to "RecognitionCheckRemoteApiImpl", and passes the returned "data"
 * array to convertUrl.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

public class RecognitionCheckRemoteTask extends RecognitionCheckParentTask {


    public RecognitionCheckRemoteTask(final RequestContext ctx, String source, final String pageId, final JSONObject businessParam, final Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
        saveCacheFile(pageId, url, waiting);
    }

    @Override
    public JSONObject execute() {
        logger.info("begin remote RecognitionCheckTask :{},{}", url, fileName);
        try {
            // The task runs on another thread, so the captured context must be installed first;
            // the RequestContext.get() calls in getRemoteInvoiceResult read org and user from it.
            RequestContext.copyAndSet(ctx);
            if (StringUtils.isEmpty(url)) {
                // A missing url returns null, not an empty object, and leaves the cached state at
                // waiting.
                return null;
            }
            JSONObject invoiceResult = getRemoteInvoiceResult();
            logger.info("发票助手remote最终数据返回：{}-{}", pageId, invoiceResult);
            Object noDealFlag = businessParam.get("noDealFlag");
            // Only an absent key triggers dealSuccess; any stored value, even false, skips it.
            if (noDealFlag == null) {
                dealSuccess(invoiceResult, pageId);
            }
            return invoiceResult;
        } catch (Throwable t) {
            logger.info("RecognitionCheckTask throwable:{}", t);
            saveCacheFile(pageId, url, fail);
            // The default message carries the trace id; a KDBizException replaces it with its own
            // message.
            String errorMsg = String.format(ResManager.loadKDString("程序错误：[%s]", "RecognitionCheckTask_0", "imc-rim-common"), ctx.getTraceId());
            if (t instanceof KDBizException) {
                errorMsg = t.getMessage();
            }
            saveCacheCause(pageId, url, fail, errorMsg);
        }
        return new JSONObject();
    }

    /**
     * 获取处理后的发票信息,远程执行
     */
    private JSONObject getRemoteInvoiceResult() {
        // If the node is not multi-tenant, remoteUrl stays empty and an empty fileUrl is sent.
        String remoteUrl = "";
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            // The remote file name is a random UUID that keeps the original file's extension.
            remoteUrl = service.getRemoteUrl(url, UUID.randomUUID() + "." + FileUtils.getFileType(fileName));
        }
        Map<String, Object> param = Maps.newHashMap();
        param.put("fileUrl", remoteUrl);
        param.put("fileName", fileName);
        param.put("source", source);
        param.put("pageId", pageId);
        param.put("businessParam", businessParam);
        param.put("customParam", customParam);
        // The context org is the default; customParam's orgId replaces it only when it converts to
        // a positive long, and conversion errors are ignored.
        long orgId = RequestContext.get().getOrgId();
        if (customParam != null) {
            try {
                long org = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
                if (org > 0) {
                    orgId = org;
                }
            } catch (Exception e) {
                //不影响主流程
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        //下发操作
        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost("RecognitionCheckRemoteApiImpl", null, param, orgId, userId);
        logger.info("RecognitionCheckRemoteTask result : {}", data);
        // The reply is cast straight to JSONObject, and its "data" array is handed to convertUrl
        // before returning.
        JSONObject invoiceResult = (JSONObject) data;
        convertUrl(invoiceResult.getJSONArray("data"));
        return invoiceResult;
    }

    private void convertUrl(JSONArray data) {
        try {
            // Failures while registering files for download are only logged, so the recognition
            // result is still returned.
            FileHandleMultiTenantDownService downservice = new FileHandleMultiTenantDownService();
            downservice.insert(data);
        } catch (Exception e) {
            logger.info("异步下载文件失败:", e);
        }
    }
}

/*
 * Records outbound API calls as bdm_api_log records. Both asyncSaveLog methods read the trace id
 * on the calling thread and then pass the save to a pool task that carries the request context.
 * The variant with a message type first checks that type through isSaveLog, while the other
 * variant always saves. saveLog builds the record, removes access_token values from the URL and
 * stores the milliseconds elapsed since the caller's startTime.
 */
package kd.imc.rim.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * api请求、响应日志
 */
public class ApiLogHelper {

    /**
     * 需要保存日志的交易类型
     */
    private static final String[] MSG_TYPES = new String[]{
            "msg_new_agric_invoice_handle_apply",
            "msg_new_agric_invoice_handle_query",
            "msg_new_agric_invoice_down_query",
            "msg_new_agric_invoice_down_apply",
            "msg_new_fprz_recorded_commit",
            "msg_new_fprz_recorded_commit_query",
            "msg_shuipan",
            "new_fpdk_inputDownloadFileApply",
            "fpdk_getTaxPeriod", "fpdk_queryInvoices", "fpdk_getStatisticTable", "fpdk_createStatisticTable", "fpdk_cancelStatisticTable", "fpdk_confirmStatisticTable",
            "fpdk_selectInvoices", "fpdk_downloadInvoicesApply", "fpdk_downloadInvoicesQuery", "fpdk_drawbackStatisticQuery", "fpdk_drawbackConfirmStatistic",
            "new_fpdk_inputDownloadFileQuery",
            "msg_etax_duduct_apply",
            "msg_etax_duduct_query",
            "msg_etax_customs_duduct_apply",
            "msg_etax_customs_duduct_query",
            "new_fpdk_fullInvoiceDownloadApply",
            "new_fpdk_fullInvoiceDownloadQuery"
    };

    /**
     * The allowed set is rebuilt on every call from MSG_TYPES plus the save_log_msg_types config,
     * which is read on every check. The config can only add types to the fixed list, never remove
     * them. Matching is exact and case-sensitive, and a null or empty type is never saved.
     */
    private static boolean isSaveLog(String msgType) {
        if (StringUtils.isEmpty(msgType)) {
            return false;
        }

        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(MSG_TYPES));

        String saveLogMsgTypes = RimConfigUtils.getConfig("save_log_msg_types");
        if (StringUtils.isNotEmpty(saveLogMsgTypes)) {
            List<String> multiValues = CommonUtils.getMultiValues(saveLogMsgTypes);
            set.addAll(multiValues);
        }

        return set.contains(msgType);
    }

    /**
     * 请求日志
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime, String msgType) {
        // The trace id is read here on the calling thread and captured by the lambda, so the
        // record gets the caller's id. The message-type filter runs later, inside the pool task.
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            // 判断交易类型是否需要保存
            if (isSaveLog(msgType)) {
                saveLog(request, requestUrl, requestBody, response, startTime, traceId);
            }
        });
    }

    /**
     * 请求日志
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime) {
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            saveLog(request, requestUrl, requestBody, response, startTime, traceId);
        });
    }

    /**
     * This method can also be called directly on the current thread. The record's response field
     * holds the trace id, response_tag holds the response body and request_tag holds the request
     * body. taketime is taken at save time, so on the async paths it also counts the time the task
     * spent waiting in the pool.
     */
    public static void saveLog(String request, String requestUrl, String requestBody, String response, long startTime, String traceId) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
        apiLog.set("createdate", new Date());
        apiLog.set("response", traceId);
        apiLog.set("response_tag", response);
        apiLog.set("request", request);
        apiLog.set("request_tag", requestBody);
        requestUrl = StringUtils.trimToEmpty(requestUrl);
        // 去掉url中的access_token
        requestUrl = requestUrl.replaceAll("access_token=[0-9a-zA-Z]*&", "");
        // A token at the end of the URL has no trailing '&' and survives the replace above. In
        // that case everything after the last '=' is cut, so "a?b=2&access_token=x1" becomes
        // "a?b=2&access_token=".
        if (requestUrl.contains("access_token=")) {
            requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf("=") + 1);
        }
        apiLog.set("requesturl", requestUrl);
        apiLog.set("taketime", System.currentTimeMillis() - startTime);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}

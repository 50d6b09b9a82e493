/*
 * Camera and file upload on the mobile home page. operate sends a command to the customcontrolap
 * control naming the client method, with the operation type as flex and a timestamp. The client's
 * event carries the uploaded files, and each file becomes its own recognition task, run once on
 * the thread pool with the request context and keyed by the page id. The page then sends poll
 * events. poll reports the outcome only once no file for this page is still waiting, and
 * afterwards clears the page's file cache.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 拍照上传：客户端上传文件后发 cameraUpload 事件（{"flex","files":[{"url","name"}]}），
 * 文件交给识别查验任务（本地或多租户），识别出的发票和附件加入首页的已选，页面 poll 事件轮询本页识别缓存
 */
public class UploadOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(UploadOperateService.class);

    /**
     * Source tag given to every recognition task started here.
     */
    public static final String SOURCE = "fpzs";

    public UploadOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    /**
     * 通知客户端拍照、选文件或扫码（getClientMethod），客户端的事件带回 flex
     */
    @Override
    public void operate() {
        CustomControl control = plugin.getControl("customcontrolap");
        JSONObject data = new JSONObject();
        data.put("method", getClientMethod());
        data.put("flex", type);
        // The timestamp makes each command differ from the previous one even when the method and
        // flex repeat.
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    protected String getClientMethod() {
        return "cameraUpload";
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("poll".equals(e.getEventName())) {
            poll();
            return;
        }
        // If the arguments are not a valid JSON object, or the files array is missing or empty,
        // the event ends without a message.
        JSONArray files = JSON.isValidObject(e.getEventArgs()) ? JSONObject.parseObject(e.getEventArgs()).getJSONArray("files") : null;
        if (files == null || files.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = getCustomParams();
        String pageId = plugin.getView().getPageId();
        boolean isMultiTenant = new MultiTenantService().isMultiTenant();
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Each task gets a new JSONObject built from a copy of the custom parameters, the
            // original map, and the file's url and name. newInstance picks the variant according
            // to the multi-tenant flag.
            RecognitionCheckParentTask task = new RecognitionCheckTask(RequestContext.get(), SOURCE, pageId,
                    new JSONObject(new HashMap<>(customParams)), customParams, file.getString("url"), file.getString("name")).newInstance(isMultiTenant);
            ThreadPools.executeOnceIncludeRequestContext("rim.mobile.upload", task::execute);
        }
        logger.info("移动端上传识别{}:{}", pageId, files);
    }

    /**
     * 本页的文件都识别完成后刷新已选发票（识别出的发票和附件已加入首页的已选），提示失败原因
     */
    protected void poll() {
        String pageId = plugin.getView().getPageId();
        JSONObject files = RecognitionCheckParentTask.queryCacheFile(pageId);
        // While no files are cached, or any file is still waiting, only the summary is refreshed
        // and no result is shown, so repeated polls have no other effect.
        if (files == null || files.isEmpty() || files.containsValue(RecognitionCheckParentTask.waiting)) {
            refreshSelectedInfo("poll");
            return;
        }
        JSONObject causes = RecognitionCheckParentTask.queryCacheCause(pageId);
        int successNum = 0;
        StringBuilder failMsg = new StringBuilder();
        for (String url : files.keySet()) {
            // A file counts as a success only when its status equals success. Any other status is
            // a failure, reported with its cached cause or a default text.
            if (RecognitionCheckParentTask.success.equals(files.getString(url))) {
                successNum++;
            } else {
                String cause = causes == null ? null : causes.getString(url);
                // Only the part after the last slash is shown: a/b/x.pdf appears as x.pdf, and a
                // url with no slash is shown whole.
                failMsg.append(url.substring(url.lastIndexOf('/') + 1)).append(':')
                        .append(StringUtils.isEmpty(cause) ? ResManager.loadKDString("识别失败", "UploadOperateService_0", "imc-rim-formplugin") : cause).append('\n');
            }
        }
        // The cache is cleared before the message is shown, so the next poll finds no files and
        // does not repeat the result.
        RecognitionCheckParentTask.clearCacheFile(pageId);
        refreshSelectedInfo("poll");
        String title = String.format(ResManager.loadKDString("识别完成，成功%1$s个文件，失败%2$s个文件", "UploadOperateService_1", "imc-rim-formplugin"),
                successNum, files.size() - successNum);
        // The repeat marker adds a note to the title and is removed at once, so it is reported for
        // a single poll only.
        if (CacheHelper.get(pageId + "scannerProcessRepeat") != null) {
            CacheHelper.remove(pageId + "scannerProcessRepeat");
            title += ResManager.loadKDString("，部分发票已在已选发票中", "UploadOperateService_2", "imc-rim-formplugin");
        }
        if (failMsg.length() > 0) {
            plugin.getView().showMessage(title, failMsg.toString(), MessageTypes.Default);
        } else {
            plugin.getView().showSuccessNotification(title);
        }
    }
}

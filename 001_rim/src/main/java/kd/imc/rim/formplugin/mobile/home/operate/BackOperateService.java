/*
 * Handles the back button on the mobile home page. If the index page still has selected invoices
 * or attachments cached, the user is asked to confirm, because leaving skips the bill import.
 * Otherwise the page is left at once. Leaving either closes the view or opens the configured
 * closed-callback URL.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;

import org.apache.commons.lang.StringUtils;

public class BackOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(BackOperateService.class);

    public BackOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // Uses the FpzsMainService overload that takes the plugin, not the base getCustomParams.
        // indexPageId from it keys the shared selection cache.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String indexPageId = (String) customParam.get("indexPageId");
        String invoiceCacheStr = CacheHelper.get(indexPageId + AbstractOperateService.CACHE_SELECTED_INVOICE);
        String attachCacheStr = CacheHelper.get(indexPageId + AbstractOperateService.CACHE_SELECTED_ATTACH);
        // Nothing was ever cached for either selection, so there is nothing to lose and the page
        // is left without asking.
        if (StringUtils.isEmpty(invoiceCacheStr) && StringUtils.isEmpty(attachCacheStr)) {
            back(customParam);
            return;
        }
        JSONObject invoiceObj = JSONObject.parseObject(invoiceCacheStr, Feature.OrderedField);
        JSONArray attachObj = JSONArray.parseArray(attachCacheStr);
        // A cached but empty object or array, such as one left after deleteSelected, also counts
        // as no selection.
        if (CollectionUtils.isEmpty(invoiceObj) && CollectionUtils.isEmpty(attachObj)) {
            back(customParam);
            return;
        }
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsInvoiceLisNewtPlugin_3", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin"));
        // The listener is keyed by type, so the user's answer is routed back to this service's
        // confirmCallBack. The map relabels the No and Yes buttons.
        plugin.getView().showConfirm(ResManager.loadKDString("请确认是否返回？", "BackOperateService_1", "imc-rim-formplugin"), ResManager.loadKDString("请使用【导入单据】按钮导入发票，直接返回采集的发票将无法导入单据。", "BackOperateService_0", "imc-rim-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), btnNameMaps);
    }

    private void back(Map<String, Object> customParam) {
        // With no callback URL the view is simply closed. Otherwise OpenCloseCallBackUrlUtils
        // navigates using the same params.
        String closedCallBackUrl = (String) customParam.get("closedCallBackUrl");
        if (StringUtils.isEmpty(closedCallBackUrl)) {
            this.plugin.getView().close();
        } else {
            //回调路径处理
            OpenCloseCallBackUrlUtils.openCloseCallBackUrl(plugin, "custom_open_url", customParam);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes leaves the page. No keeps the user on the page with the selections intact. The
        // params are read again before leaving.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            back(customParam);
        }
    }

    /**
     * Overridden as a no-op so the base class's logging is skipped for this operation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }


}

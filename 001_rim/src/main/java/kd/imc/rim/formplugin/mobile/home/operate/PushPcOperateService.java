/*
 * Pushes the home page's selected invoices and attachments to a shared cache entry for a bill to
 * read. Both selections are read from the cache under the index page id. If both are empty, the
 * operation stops with a tip. Otherwise it stores {invoices, attachs} under rim_push: plus the
 * link key with an expiry of 60 * 60 * 2, clears the selection cache and confirms.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 导入单据：已选发票和附件推送到关联key（linkKey，未传时为首页页面id），由单据端取一次
 */
public class PushPcOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(PushPcOperateService.class);

    public PushPcOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String invoiceStr = CacheHelper.get(indexPageId + CACHE_SELECTED_INVOICE);
        String attachStr = CacheHelper.get(indexPageId + CACHE_SELECTED_ATTACH);
        // OrderedField keeps the invoice ids in the pushed JSON in the order they were cached.
        JSONObject invoices = StringUtils.isEmpty(invoiceStr) ? new JSONObject() : JSONObject.parseObject(invoiceStr, Feature.OrderedField);
        JSONArray attachs = StringUtils.isEmpty(attachStr) ? new JSONArray() : JSONArray.parseArray(attachStr);
        // The push goes ahead when either selection has entries; only both being empty stops it.
        if (CollectionUtils.isEmpty(invoices) && CollectionUtils.isEmpty(attachs)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票或附件", "PushPcOperateService_0", "imc-rim-formplugin"));
            return;
        }
        String linkKey = (String) customParams.get("linkKey");
        // Without a link key, the index page id is used as the key, so whoever reads the push must
        // know that id.
        if (StringUtils.isEmpty(linkKey)) {
            linkKey = indexPageId;
        }
        JSONObject data = new JSONObject();
        data.put("invoices", invoices);
        data.put("attachs", attachs);
        CacheHelper.put("rim_push:" + linkKey, data.toJSONString(), 60 * 60 * 2);
        logger.info("发票助手H5导入单据{}:{}", linkKey, data);
        // The selection is cleared only after the push has been stored, so if the put throws, the
        // selection is left as it was.
        clearCache();
        plugin.getView().showSuccessNotification(ResManager.loadKDString("已推送，请在单据中查看导入的发票", "PushPcOperateService_1", "imc-rim-formplugin"));
    }
}

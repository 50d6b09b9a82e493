/*
 * Base for operations that open a collection form. operate shows formId modally with the home
 * page's custom parameters and registers a close callback under the operation type. When the form
 * closes with data for that type, closedCallBack parses the returned invoice map and attachment
 * list. It passes them to dealSelected along with the indexPageId parameter, then refreshes the
 * selected summary. By default dealSelected adds them; subclasses can override it to remove them
 * instead.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开采集页面的操作：页面带首页参数打开，关闭时返回 {"invoices":{发票id:金额},"attachs":[附件id]}，加入已选
 */
public abstract class OpenFormOperateService extends AbstractOperateService {

    private String formId;

    private String caption;

    protected OpenFormOperateService(String type, AbstractFormPlugin plugin, String formId, String caption) {
        this.type = type;
        this.plugin = plugin;
        this.formId = formId;
        this.caption = caption;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCaption(caption);
        param.setCustomParams(getCustomParams());
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is type, so the host plugin can rebuild this operation from it and the
        // type check in closedCallBack passes.
        param.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A close for another action, or a close with no return data, changes nothing and skips
        // the refresh.
        if (!type.equals(closedCallBackEvent.getActionId()) || returnData == null) {
            return;
        }
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(returnData));
        Map<Long, BigDecimal> invoices = new LinkedHashMap<>();
        JSONObject invoiceObj = data.getJSONObject("invoices");
        if (invoiceObj != null) {
            // Keys are parsed as Long ids and values read as amounts, so {"123":10.50} becomes 123
            // mapped to 10.50. LinkedHashMap keeps the order in which the keys were iterated.
            invoiceObj.keySet().forEach(id -> invoices.put(Long.valueOf(id), invoiceObj.getBigDecimal(id)));
        }
        JSONArray attachArray = data.getJSONArray("attachs");
        // A missing attachs array is passed on as null, not as an empty list.
        List<Long> attachs = attachArray == null ? null : attachArray.toJavaList(Long.class);
        dealSelected((String) getCustomParams().get("indexPageId"), invoices, attachs);
        refreshSelectedInfo("close");
    }

    protected void dealSelected(String indexPageId, Map<Long, BigDecimal> invoices, List<Long> attachs) {
        addSelected(indexPageId, invoices, attachs);
    }
}

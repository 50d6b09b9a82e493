/*
 * Passes the closedCallBackUrl from the page parameters to a custom control on the current view as
 * {url, time} data. When no URL was passed, nothing is sent and nothing is logged.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 关闭发票助手时打开调用方传入的回调地址
 */
public class OpenCloseCallBackUrlUtils {

    private static final Log logger = LogFactory.getLog(OpenCloseCallBackUrlUtils.class);

    /**
     * 通过页面上负责打开地址的自定义控件打开 closedCallBackUrl
     *
     * @param plugin      当前页面插件
     * @param controlKey  自定义控件标识
     * @param customParam 页面自定义参数，含 closedCallBackUrl
     */
    public static void openCloseCallBackUrl(AbstractFormPlugin plugin, String controlKey, Map<String, Object> customParam) {
        // The value is cast to String. An empty string is treated the same as a missing key.
        String url = (String) customParam.get("closedCallBackUrl");
        if (StringUtils.isEmpty(url)) {
            return;
        }
        logger.info("打开关闭回调地址:{}", url);
        CustomControl control = plugin.getView().getControl(controlKey);
        JSONObject data = new JSONObject();
        data.put("url", url);
        // 每次传入不同的时间，控件才会重复响应同一地址
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }
}

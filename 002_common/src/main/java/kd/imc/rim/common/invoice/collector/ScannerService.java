/*
 * Adds the configured scanner/viewer control parameters for a scene to the control's custom data.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描/查看控件参数
 */
public class ScannerService {

    private static final Log logger = LogFactory.getLog(ScannerService.class);

    /**
     * 控件参数配置分组，配置键为场景，值为控件参数JSON
     */
    private static final String CONFIG_GROUP = "rim_scanner";

    /**
     * 按场景把控件参数加入自定义控件数据，已有的键不覆盖
     *
     * @param data  自定义控件数据
     * @param scene 场景，如 viewinvoice
     */
    public static void addCustomParam(JSONObject data, String scene) {
        // scene is written before the config is merged, so a scene key in the config cannot
        // replace it.
        data.put("scene", scene);
        String config = RimConfigUtils.getConfig(CONFIG_GROUP, scene);
        if (StringUtils.isBlank(config)) {
            return;
        }
        try {
            // Config keys fill only the keys data lacks; JSON that fails to parse is logged and
            // ignored, leaving data with just the scene added.
            JSONObject.parseObject(config).forEach(data::putIfAbsent);
        } catch (Exception e) {
            logger.info("控件参数配置{}不是JSON:{}", scene, config);
        }
    }
}

/*
 * Base for PC invoice assistant operations that share the host form plugin: subclasses implement
 * operate, and the default closed callback only logs the action id.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票助手（PC）操作
 */
public abstract class FpzsOperateService {

    private static Log logger = LogFactory.getLog(FpzsOperateService.class);

    protected AbstractFormPlugin plugin;

    public abstract void operate();

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
    }
}

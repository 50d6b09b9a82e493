/*
 * Base of the list operations that the factory builds: subclasses implement operate and may
 * override the two callbacks, which by default only log the event's action id or callback id.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票查询列表操作
 */
public abstract class InvoiceOperateService {

    private static Log logger = LogFactory.getLog(InvoiceOperateService.class);

    protected AbstractFormPlugin plugin;

    protected String type;

    protected Long currentOrgId;

    public abstract void operate();

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        logger.info("confirmCallBack:{}", messageBoxClosedEvent.getCallBackId());
    }
}

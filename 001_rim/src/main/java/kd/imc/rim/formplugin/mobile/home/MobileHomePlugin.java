/*
 * Plugin for the mobile invoice assistant home page. Every event goes to an operation that
 * AbstractOperateService.newInstance builds from a key: the clicked control's key, the custom
 * event name, the close callback action id or the message box callback id. A null operation means
 * nothing handles that key, and the event is dropped. A custom event whose name matches no
 * operation gets a second lookup through getCameraService, which also receives the event
 * arguments. After new data is created, the page loads its custom parameters and refreshes the
 * selected-invoice summary.
 */
package kd.imc.rim.formplugin.mobile.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * 发票助手移动端首页：点击、自定义事件和回调按操作标识交给对应的操作
 */
public class MobileHomePlugin extends AbstractFormPlugin {

    /**
     * Control keys that get click listeners; each one is an operation type constant of
     * AbstractOperateService, so a click key is also the lookup key.
     */
    private static final String[] OPERATE_KEYS = {AbstractOperateService.OPERATE_TYPE_UPOLAD, AbstractOperateService.OPERATE_TYPE_ATTACH,
            AbstractOperateService.OPERATE_TYPE_SCAN, AbstractOperateService.OPERATE_TYPE_HANDWORK, AbstractOperateService.OPERATE_TYPE_DD,
            AbstractOperateService.OPERATE_TYPE_MAIL, AbstractOperateService.OPERATE_TYPE_MSG, AbstractOperateService.OPERATE_TYPE_WXCARD,
            AbstractOperateService.OPERATE_TYPE_INVOICELIST, AbstractOperateService.OPERATE_TYPE_SELECT_INVOICE,
            AbstractOperateService.OPERATE_TYPE_SELECT_ATTACH, AbstractOperateService.OPERATE_TYPE_PUSH_PC, AbstractOperateService.OPERATE_TYPE_BACK};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(OPERATE_KEYS);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameters are read first, and then the selected-invoice operation refreshes
        // the summary with the init marker.
        FpzsMainService.getCustomParam(this);
        AbstractOperateService.newInstance(AbstractOperateService.OPERATE_TYPE_SELECT_INVOICE, this).refreshSelectedInfo("init");
    }

    @Override
    public void click(EventObject evt) {
        AbstractOperateService service = AbstractOperateService.newInstance(((Control) evt.getSource()).getKey(), this);
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        AbstractOperateService service = AbstractOperateService.newInstance(e.getEventName(), this);
        if (service == null) {
            // Fallback for event names that are not operation keys: the camera lookup also
            // receives the event arguments.
            service = AbstractOperateService.getCameraService(e.getEventName(), e.getEventArgs(), this);
        }
        if (service != null) {
            service.customEvent(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        AbstractOperateService service = AbstractOperateService.newInstance(closedCallBackEvent.getActionId(), this);
        if (service != null) {
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        AbstractOperateService service = AbstractOperateService.newInstance(messageBoxClosedEvent.getCallBackId(), this);
        if (service != null) {
            service.confirmCallBack(messageBoxClosedEvent);
        }
    }
}

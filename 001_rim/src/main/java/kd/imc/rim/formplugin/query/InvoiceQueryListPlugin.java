/*
 * List plugin for invoice queries. Toolbar clicks, close callbacks and message box callbacks go to
 * an operation from InvoiceOperateFactory. The factory is keyed by the item key or callback id
 * together with the current request's org id. A null operation means nothing handles that key.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票查询列表：工具栏操作、回调按操作标识交给对应的操作
 */
public class InvoiceQueryListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only items on the toolbarap toolbar raise itemClick here.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        InvoiceOperateService service = getService(evt.getItemKey());
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        InvoiceOperateService service = getService(closedCallBackEvent.getActionId());
        if (service != null) {
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        InvoiceOperateService service = getService(messageBoxClosedEvent.getCallBackId());
        if (service != null) {
            service.confirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * A new operation is built for every event, so a click and its later callback share no object
     * state; anything that must carry over has to live in the page.
     */
    private InvoiceOperateService getService(String type) {
        return InvoiceOperateFactory.newInstance(type, RequestContext.get().getOrgId(), this);
    }
}

/*
 * Form plugin for the PC invoice assistant main page, with two buttons for the personal and
 * company invoice folders. A click builds an InvoiceListOperateService from the clicked control's
 * key and runs it. A close callback with action id rim_fpzs_company_invoice goes to a new service
 * built with a null key.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.fpzs.operate.InvoiceListOperateService;

/**
 * 发票助手（PC）主页面：个人票夹、企业票夹
 */
public class FpzsMainPlugin extends AbstractFormPlugin {

    private static final String OPERATE_PERSON_INVOICE = "operate_person_invoice";

    private static final String OPERATE_COMPANY_INVOICE = "operate_company_invoice";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(OPERATE_PERSON_INVOICE, OPERATE_COMPANY_INVOICE);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        new InvoiceListOperateService(this, key).operate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only this action id is forwarded, and any other dialog closed from this page is ignored
        // here.
        if ("rim_fpzs_company_invoice".equals(closedCallBackEvent.getActionId())) {
            new InvoiceListOperateService(this, null).closedCallBack(closedCallBackEvent);
        }
    }
}

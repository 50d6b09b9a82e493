/*
 * Opens the rim_fpzs_mobile_invoice_list form modally with a localized caption.
 * OpenFormOperateService adds whatever invoices and attachments it returns on close to the
 * selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 我的票夹
 */
public class InvoiceListOperateService extends OpenFormOperateService {

    public InvoiceListOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_invoice_list", ResManager.loadKDString("我的票夹", "InvoiceListOperateService_2", "imc-rim-formplugin"));
    }
}

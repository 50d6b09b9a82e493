/*
 * Opens the rim_fpzs_mobile_selected_attach form. Because it extends
 * SelectedInvoiceOperateService, the invoices and attachments the form returns on close are
 * removed from the selection, not added.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 已选附件：页面关闭时返回移出的发票和附件
 */
public class SelectedAttachOperateService extends SelectedInvoiceOperateService {

    public SelectedAttachOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_selected_attach", ResManager.loadKDString("已选附件", "SelectedAttachOperateService_0", "imc-rim-formplugin"));
    }
}

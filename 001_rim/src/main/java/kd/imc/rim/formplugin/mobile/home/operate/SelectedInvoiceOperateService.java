/*
 * Opens the selected-invoices form. Through the dealSelected override, any invoices and
 * attachments the form returns on close are removed from the home page's selection instead of
 * added.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 已选发票：页面关闭时返回移出的发票和附件
 */
public class SelectedInvoiceOperateService extends OpenFormOperateService {

    public SelectedInvoiceOperateService(String type, AbstractFormPlugin plugin) {
        this(type, plugin, "rim_fpzs_mobile_selected_invoice", ResManager.loadKDString("已选发票", "SelectedInvoiceOperateService_0", "imc-rim-formplugin"));
    }

    /**
     * Lets subclasses keep the remove-on-close behaviour while using a different form id and
     * caption.
     */
    protected SelectedInvoiceOperateService(String type, AbstractFormPlugin plugin, String formId, String caption) {
        super(type, plugin, formId, caption);
    }

    @Override
    protected void dealSelected(String indexPageId, Map<Long, BigDecimal> invoices, List<Long> attachs) {
        deleteSelected(indexPageId, invoices, attachs);
    }
}

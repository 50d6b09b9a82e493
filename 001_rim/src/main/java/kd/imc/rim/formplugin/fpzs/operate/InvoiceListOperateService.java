/*
 * Opens the invoice folder as a modal form whose caption and parameters depend on listType. For
 * operate_person_invoice it opens the personal folder, marks isPerson and passes rim_user when
 * that value is positive. Any other type opens the enterprise folder for the orgId taken from the
 * plugin's custom parameters. The operating user id is added when positive, and the form id
 * depends on whether the system is multi-tenant.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * @description 查看票夹
 */
public class InvoiceListOperateService extends FpzsOperateService {

    /**
     * The value operate_person_invoice selects the personal folder; any other value selects the
     * enterprise folder.
     */
    private String listType;

    public InvoiceListOperateService(AbstractFormPlugin plugin, String listType) {
        this.plugin = plugin;
        this.listType = listType;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // Starts with the enterprise caption, which the personal branch replaces.
        param.setCaption(ResManager.loadKDString("企业票夹", "InvoiceListOperateService_0", "imc-rim-formplugin"));
        Map<String, Object> map = FpzsMainService.getCustomParam(plugin);
        if ("operate_person_invoice".equals(listType)) {
            param.setCaption(ResManager.loadKDString("个人票夹", "InvoiceListOperateService_1", "imc-rim-formplugin"));
            // Values are converted through BigDecimalUtil.transDecimal; a value of zero or below
            // leaves rim_user out of the parameters.
            Long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
            customParams.put("isPerson", "1");
            if (rimUser > 0) {
                customParams.put("rim_user", rimUser);
            }
        } else {
            customParams.put("orgId", map.get("orgId"));
        }
        Long operateUser = BigDecimalUtil.transDecimal(map.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (operateUser > 0) {
            customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, operateUser);
        }
        customParams.put("listType", listType);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Multi-tenant systems open a different list form; both forms receive the same parameters.
        if (new MultiTenantService().isMultiTenant()) {
            param.setFormId("rim_fpzs_ct_invoice_list");
        } else {
            param.setFormId("rim_fpzs_company_invoice");
        }
        // The callback goes to the calling plugin with the action id rim_fpzs_company_invoice,
        // whichever form was opened.
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "rim_fpzs_company_invoice");
        param.setCloseCallBack(closeCallBack);
        this.plugin.getView().showForm(param);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }
}

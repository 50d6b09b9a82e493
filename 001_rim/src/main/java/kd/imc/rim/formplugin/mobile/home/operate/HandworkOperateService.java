/*
 * Opens the rim_fpzs_mobile_handwork form modally with a localized caption. OpenFormOperateService
 * adds whatever invoices and attachments it returns on close to the selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 手工录入
 */
public class HandworkOperateService extends OpenFormOperateService {

    public HandworkOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_handwork", ResManager.loadKDString("手工录入", "HandworkOperateService_0", "imc-rim-formplugin"));
    }
}

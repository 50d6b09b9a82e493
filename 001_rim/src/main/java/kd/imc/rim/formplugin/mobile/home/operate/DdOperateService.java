/*
 * Opens the rim_fpzs_mobile_dd form modally with a localized caption, and OpenFormOperateService
 * adds the invoices and attachments it returns to the selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 钉钉导入
 */
public class DdOperateService extends OpenFormOperateService {

    public DdOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_dd", ResManager.loadKDString("钉钉导入", "DdOperateService_0", "imc-rim-formplugin"));
    }
}

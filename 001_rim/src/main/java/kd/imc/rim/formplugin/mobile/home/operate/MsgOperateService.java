/*
 * Opens the rim_fpzs_mobile_msg form modally with a localized caption, and OpenFormOperateService
 * adds the invoices and attachments returned on close to the selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 短信导入
 */
public class MsgOperateService extends OpenFormOperateService {

    public MsgOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_msg", ResManager.loadKDString("短信导入", "MsgOperateService_0", "imc-rim-formplugin"));
    }
}

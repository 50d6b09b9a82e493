/*
 * Opens the rim_fpzs_mobile_wxcard form modally with a localized caption, and
 * OpenFormOperateService adds the invoices and attachments returned on close to the selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 微信卡包导入
 */
public class WXCardOperateService extends OpenFormOperateService {

    public WXCardOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_wxcard", ResManager.loadKDString("微信卡包导入", "WXCardOperateService_0", "imc-rim-formplugin"));
    }
}

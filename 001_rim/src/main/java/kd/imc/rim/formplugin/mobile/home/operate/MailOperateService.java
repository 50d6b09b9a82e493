/*
 * Opens the rim_fpzs_mobile_mail form modally with a localized caption, and OpenFormOperateService
 * adds the invoices and attachments returned on close to the selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 邮箱导入
 */
public class MailOperateService extends OpenFormOperateService {

    public MailOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin, "rim_fpzs_mobile_mail", ResManager.loadKDString("邮箱导入", "MailOperateService_0", "imc-rim-formplugin"));
    }
}

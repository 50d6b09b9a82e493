/*
 * Maps an operation key to the service that carries it out. Both deduction keys share one
 * DeductOperateService, which receives the key as its type. deduct_login_select gets the
 * login-select service, the only one given the confirm callback.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票查询列表操作工厂，未知的操作返回null
 */
public class InvoiceOperateFactory {

    public static final String DEDUCTION_SELECT = "deduction_select";

    public static final String DEDUCTION_UNSELECT = "deduction_unselect";

    public static final String DEDUCT_LOGIN_SELECT = "deduct_login_select";

    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        // Passes a null callback, which only the login-select branch would receive.
        return newInstance(type, currentOrgId, plugin, null);
    }

    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> confirmCallBack) {
        if (DEDUCTION_SELECT.equals(type) || DEDUCTION_UNSELECT.equals(type)) {
            return new DeductOperateService(type, currentOrgId, plugin);
        } else if (DEDUCT_LOGIN_SELECT.equals(type)) {
            return new DeductLoginSelectOperateService(type, currentOrgId, plugin, confirmCallBack);
        }
        return null;
    }
}

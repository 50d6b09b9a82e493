/*
 * Submits pending deduction selections, grouped by tax number, that are kept in the page cache
 * entry deduct_tax_no. For each tax number it resolves the channel and logs in. It then either
 * submits the batch or, when the login needs a page, saves the remaining groups, opens the login
 * page and stops; the close callback reruns operate on the saved groups. Counts and messages are
 * totalled and passed to the optional confirmCallBack or shown on the list, and a successful
 * submit clears the list selection and refreshes it.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 登录后勾选：按页面缓存 deduct_tax_no 中各税号的勾选参数，先登录收票通道再提交勾选；
 * 需要手工登录时打开登录页面，登录页面关闭后继续提交未完成的税号
 */
public class DeductLoginSelectOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(DeductLoginSelectOperateService.class);

    private static final String CACHE_TAX_NO = "deduct_tax_no";

    /**
     * When set, this receives the combined summary and messages in place of the page notification
     * and list refresh.
     */
    private Consumer<String> confirmCallBack;

    public DeductLoginSelectOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> confirmCallBack) {
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.plugin = plugin;
        this.confirmCallBack = confirmCallBack;
    }

    @Override
    public void operate() {
        String cache = plugin.getPageCache().get(CACHE_TAX_NO);
        JSONObject groups = StringUtils.isEmpty(cache) ? new JSONObject() : JSONObject.parseObject(cache);
        if (groups.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待提交勾选的发票", "DeductLoginSelectOperateService_0", "imc-rim-formplugin"));
            return;
        }
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        // Iterates over a copied key array because each processed tax number is removed from
        // groups inside the loop.
        for (String taxNo : groups.keySet().toArray(new String[0])) {
            JSONObject paramJson = groups.getJSONObject(taxNo);
            // Number of invoices in this group; all of them count as failures if the tax number
            // cannot be submitted.
            int size = paramJson.getJSONArray("invoices").size();
            String dkType = DeductionConstant.getDkType(taxNo);
            // A blank tax number fails with TAXNO_NULL's name, and a tax number with no channel
            // fails with DKTYPE_NULL's name, both without a login attempt.
            String failMsg = StringUtils.isBlank(taxNo) ? ErrorType.TAXNO_NULL.getName() : StringUtils.isBlank(dkType) ? ErrorType.DKTYPE_NULL.getName() : null;
            if (failMsg == null) {
                DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, paramJson.getLong("orgId"));
                JSONObject loginResult = deductService.login(taxNo);
                logger.info("{}登录结果:{}", taxNo, loginResult);
                if (!ResultContant.isSuccess(loginResult)) {
                    // A null login result falls back to FAIL's name as the reason.
                    failMsg = loginResult == null ? ErrorType.FAIL.getName() : loginResult.getString("description");
                } else if (deductService.needOpenLoginPage(loginResult.getJSONObject("data"))) {
                    // 登录页面关闭后由 closedCallBack 继续提交
                    plugin.getPageCache().put(CACHE_TAX_NO, groups.toJSONString());
                    // The cache saved just above still holds this tax number and the ones not yet
                    // processed, because finished ones were removed. type is the callback id that
                    // brings control back to closedCallBack.
                    deductService.showLoginPage(paramJson, plugin, type);
                    return;
                } else {
                    // notDateSplit is set to 1 for every submitted group, and rpa_select_syn is
                    // copied in only when that config value is 1.
                    paramJson.put("notDateSplit", "1");
                    if ("1".equals(RimConfigUtils.getConfig("rpa_select_syn"))) {
                        paramJson.put("rpa_select_syn", "1");
                    }
                    JSONObject selectRtn = DeductServiceFactory.newInstanceForDeductSelect(dkType).batchSelectInvoices(paramJson);
                    // A null select result adds nothing, so its invoices count neither as
                    // successes nor as failures.
                    if (selectRtn != null) {
                        successNum += selectRtn.getIntValue("successNum");
                        failNum += selectRtn.getIntValue("failNum");
                        message.append(StringUtils.isEmpty(selectRtn.getString("message")) ? "" : selectRtn.getString("message"));
                    }
                }
            }
            if (failMsg != null) {
                failNum += size;
                // For example, two invoices under a tax number with no channel add 2 to failNum
                // and one reason to the message.
                message.append(String.format(ResManager.loadKDString("税号%1$s：%2$s。", "DeductLoginSelectOperateService_1", "imc-rim-formplugin"), taxNo, failMsg));
            }
            groups.remove(taxNo);
        }
        // Reached only after every group has been processed, so the whole cache entry is dropped.
        plugin.getPageCache().remove(CACHE_TAX_NO);
        // The submitted total is successNum plus failNum: 5 succeeded and 2 failed reports 7.
        String result = String.format(ResManager.loadKDString("本次提交勾选%1$s条，提交勾选成功%2$s条，提交勾选失败%3$s条", "DeductLoginSelectOperateService_2", "imc-rim-formplugin"),
                successNum + failNum, successNum, failNum);
        // When a callback is set, the list gets no notification and no refresh.
        if (confirmCallBack != null) {
            confirmCallBack.accept(result + message);
            return;
        }
        if (failNum > 0) {
            plugin.getView().showMessage(result, message.toString(), MessageTypes.Default);
        } else {
            plugin.getView().showSuccessNotification(result);
        }
        if (successNum > 0) {
            // The list is refreshed only when something succeeded, and the selection is cleared
            // first.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only a close of the login page opened under this type, with non-null return data,
        // resumes; closing without data leaves the groups cached.
        if (StringUtils.equals(type, closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            operate();
        }
    }
}

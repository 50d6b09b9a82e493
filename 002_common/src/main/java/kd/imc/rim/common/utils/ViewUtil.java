/*
 * Static helpers that a form plugin calls to open modal forms and list pages, push data into an
 * entry grid's floating summary row, hide toolbar buttons and show operation messages. Every
 * method acts on the plugin's current view through plugin.getView(), and the only shared state is
 * the LINE_SEPARATOR constant. The message methods split text on that separator. A single line is
 * shown as a tip notification, and several lines are shown as an operation result dialog.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 视图操作工具包
 **/
public class ViewUtil {


    /**
     * 行分隔符
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Passes a null title, so no caption is set and the target form keeps its own.
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callBackKey) {
        openDialog(plugin, null, customParams, formId, callBackKey);
    }

    /**
     * 打开一个弹窗页面
     *
     * @param plugin         页面插件入口
     * @param titleName      弹窗标题
     * @param customParams   目标页的入参
     * @param formId         目标页的表单ID
     * @param callBackKey    关闭回调的key，如果为空，则没有回调
     */
    public static void openDialog(AbstractFormPlugin plugin, String titleName, Map<String, Object> customParams, String formId, String callBackKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        //页面id
        formShowParameter.setFormId(formId);
        // The caption is set only for a non-empty title; otherwise the parameter's default caption
        // stays.
        if (!StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }
        //弹窗
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //传递参数
        if (customParams != null) {
            formShowParameter.setCustomParams(customParams);
        }
        // A close callback is bound to the plugin under this key only when the key is not blank,
        // so a blank key opens the form with no callback.
        if (StringUtils.isNotBlank(callBackKey)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackKey);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 打开列表界面
     *
     * @param plugin         页面插件入口
     * @param qFilter        传递给列表的过滤条件
     * @param formId         列表表单的id
     * @param callBackKey    关闭回调的key，如果为空，则没有回调
     * @param lookUp         列表的lookUp标志
     * @param isMultiSelect  是否可多选
     * @param pkIds          已选中的值
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, boolean lookUp, boolean isMultiSelect, Object[] pkIds) {
        // Builds a list show parameter for the given list form, with single or multiple row
        // selection as requested.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        parameter.setLookUp(lookUp);
        // Preselection is applied only for a non-empty array; null and empty arrays leave nothing
        // selected.
        if (pkIds != null && pkIds.length > 0) {
            parameter.setSelectedRows(pkIds);
        }
        if (qFilter != null) {
            // The filter is appended to the list's existing filter collection through the returned
            // list, so filters already present on the parameter are kept.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 合计行赋值
     */
    public static void setSummaryData(AbstractFormPlugin plugin, String entryentity, Map<String, Object> map) {
        IClientViewProxy clientViewProxy = plugin.getView().getService(IClientViewProxy.class);
        // Calls the client-side method "setFloatButtomData" on the control whose key is
        // entryentity, with the map as its argument; the method name must match the client control
        // exactly.
        clientViewProxy.invokeControlMethod(entryentity, "setFloatButtomData", map);
    }


    /**
     * 隐藏工具栏按钮（仅在没有主视图时）
     *
     * @param plugin
     * @param button
     */
    public static void hideToolbar(AbstractFormPlugin plugin, String... button) {
        IFormView mainView = plugin.getView().getMainView();
        // Buttons are hidden only when the view has no main view; if a main view exists, nothing
        // changes.
        if (mainView == null) {
            plugin.getView().setVisible(false, button);
        }
    }

    /**
     * @param plugin
     * @param message
     * @Description 弹出操作信息
     */
    public static void showMessage(AbstractFormPlugin plugin, String message) {
        // split treats the separator as a regex and uses the JVM's separator, so on a "\n" system
        // "a\nb" gives two parts and opens the dialog. A null message throws NullPointerException
        // here.
        String[] messages = message.split(LINE_SEPARATOR);
        if (messages.length == 1) {
            plugin.getView().showTipNotification(message);
        } else {
            //弹出窗口
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            // The whole text goes into one failed OperationResult instead of one entry per line.
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(message);
            plugin.getView().showOperationResult(operationResult);
        }
    }

    /**
     * @param plugin  页面插件
     * @param title   标题
     * @param message 消息
     * @param successNum 成功数量
     * @param failNum 失败数量
     * @Description 展示批量操作结果
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        // An empty message counts as full success. For example, title "Check" and successNum 5
        // fill %1$s with "Check" and %2$s with 5, and the toast shows for 3000 ms.
        if (StringUtils.isEmpty(message)) {
            plugin.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("操作成功:%1$s成功%2$s份", "ViewUtil_0", "imc-rim-common"), title, successNum),3000);
            return;
        }
        String[] messages = message.split(LINE_SEPARATOR);
        // The plain tip is used only when nothing succeeded and there is one line. With successNum
        // 0 and "bad" a tip appears, but successNum 2 with the same text opens the dialog.
        if (successNum == 0 && messages.length == 1) {
            plugin.getView().showTipNotification(message);
        } else {
            //弹出窗口
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            // Each line becomes a separate Warning entry titled with the title.
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage("");
            for (String msg : messages) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(msg);
                errorInfo.setTitle(title);
                operationResult.addErrorInfo(errorInfo);
            }
            // The overall message is empty and flagged not to show, so the warning entries carry
            // the content.
            operationResult.setShowMessage(false);
            // The bill count is the total attempted; for example, 3 succeeded and 2 failed gives
            // 5.
            operationResult.setBillCount(successNum + failNum);
            // Filled with the integers 0 to successNum-1, so its size equals successNum; for
            // example, 3 gives [0, 1, 2]. A negative successNum makes the ArrayList constructor
            // throw IllegalArgumentException.
            List<Object> successPkIds = new ArrayList<>(successNum);
            for (int i = 0; i < successNum; i++) {
                successPkIds.add(i);
            }
            operationResult.setSuccessPkIds(successPkIds);
            plugin.getView().showOperationResult(operationResult, title);
        }
    }

}

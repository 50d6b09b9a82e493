// Stand-in for the platform's forms: the view of one open page. The host's view records everything the plugins do with it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares only the members the plugins here use; the platform's view interface has many more.
 */
public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void setVisible(Boolean visible, String... keys);

    void returnDataToParent(Object data);

    void close();
}

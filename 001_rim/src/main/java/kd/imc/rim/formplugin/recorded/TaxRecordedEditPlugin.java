/*
 * Drives a dialog that edits the tax-bureau recording time, recording period and/or recording
 * purpose for a batch of invoices handed in by the caller. On creation it reads update_type and
 * the invoice array from the custom params. If either is missing it returns an error code to the
 * parent and closes; otherwise it seeds the fields from the first invoice and hides the fields the
 * update type does not touch. On confirm it checks the entered values against today and against
 * each invoice's issue date, then writes them through RecordedConstant.batchUpateInvoiceMain and
 * returns code 0000 to the parent. Both handlers read their inputs only from the form's custom
 * params and model, since the plugin keeps no instance state.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 修改税局入账时间界面插件
 */
public class TaxRecordedEditPlugin extends AbstractFormPlugin {

    /**
     * logger
     */
    private static Log LOGGER = LogFactory.getLog(TaxRecordedEditPlugin.class);

    /**
     * Custom-param key for the JSON array of invoice objects, each read for id, invoice_date,
     * invoice_code, invoice_no and the recording fields.
     */
    public static final String INVOICES = "invoices";
    private static final String ENTRY_GRID = "entryentity";

    /**
     * Only btnok and btncancel are registered, so these two are the only keys click has to handle.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册点击事件
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();

        //更新方式(修改入账时间update_time,修改入账用途update_purpose,修改入账时间和入账用途update_time_purpose)
        Object updateType = customParams.get("update_type");
        JSONObject jsonObject = new JSONObject();

        // A blank update type cannot be acted on, so code 0001 goes back to the parent and the
        // method returns before the invoices are read.
        if (StringUtils.isBlank(updateType)) {
            jsonObject.put("code", "0001"); //返回错误码 成功:0000 失败:其他
            jsonObject.put("message", ResManager.loadKDString("传入的操作类型为空", "TaxRecordedEditPlugin_0", "imc-rim-formplugin", new Object[0])); //传给前端的成功与失败的信息
            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
            return;
        }
        Object data = customParams.get(INVOICES);
        // A missing invoice list returns code 0002 and closes the same way.
        if (data == null) {
            jsonObject.put("code", "0002"); //返回错误码 成功:0000 失败:其他
            jsonObject.put("message", ResManager.loadKDString("请先选择发票", "TaxRecordedEditPlugin_2", "imc-rim-formplugin", new Object[0])); //传给前端的成功与失败的信息
            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
            return;
        }
        JSONArray invoices = (JSONArray) data;
        Date now = new Date();
        // Defaults come only from the first invoice, so with several selected invoices the dialog
        // shows the first one's values.
        JSONObject firstInvoice = (JSONObject) invoices.get(0);
        Object accountTime = firstInvoice.get("account_time");
        Object taxRecordedTime = firstInvoice.get("tax_recorded_time");
        Date taxRecordedTimeDefault = now;
        // The time default prefers tax_recorded_time, then account_time, then now; for example an
        // invoice with only account_time set shows its account time.
        if (null != taxRecordedTime) {
            taxRecordedTimeDefault = firstInvoice.getDate("tax_recorded_time");
        } else if (null != accountTime) {
            taxRecordedTimeDefault = firstInvoice.getDate("account_time");
        }
        Object taxRecordedPeriod = firstInvoice.get("tax_recorded_period");
        Object accountDate = firstInvoice.get("account_date");
        Date taxRecordedPeriodDefault = now;
        // The period default follows the same order: tax_recorded_period, then account_date, then
        // now.
        if (null != taxRecordedPeriod) {
            taxRecordedPeriodDefault = firstInvoice.getDate("tax_recorded_period");
        } else if (null != accountDate) {
            taxRecordedPeriodDefault = firstInvoice.getDate("account_date");
        }
        Object taxRecordedPurpose = firstInvoice.get("tax_recorded_purpose");
        // The purpose falls back to "02" when the first invoice has none.
        String taxRecordedPurposeDefault = StringUtils.isNotBlank(taxRecordedPurpose) ? taxRecordedPurpose.toString() : "02";
        // Time-only updates hide the purpose field, and the period is moved to the first day of
        // its month, so a default on the 17th is shown as the 1st.
        if ("update_time".equals(updateType)) {
            getView().setVisible(false, "tax_recorded_purpose");
            getModel().setValue("tax_recorded_time", taxRecordedTimeDefault);
            getModel().setValue("tax_recorded_period", DateUtils.getFirstDateOfMonth(taxRecordedPeriodDefault));
        } else if ("update_purpose".equals(updateType)) {
            getView().setVisible(false, "tax_recorded_time");
            getView().setVisible(false, "tax_recorded_period");
            getModel().setValue("tax_recorded_purpose", taxRecordedPurposeDefault);
        } else if ("update_time_purpose".equals(updateType)) {
            LOGGER.info("修改入账时间和入账用途");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        // The update type is read again from the params because no field carries it between
        // events.
        String updateType = (String) customParams.get("update_type");
        JSONObject jsonObject = new JSONObject();
        if ("btnok".equals(control.getKey())) {
            String taxRecordedPurpose = null;
            Date taxRecordedTime = null;
            Date taxRecordedPeriod = null;
            if ("update_time".equals(updateType) || "update_time_purpose".equals(updateType)) {
                Object recordedTimeObj = getModel().getValue("tax_recorded_time");
                Object recordedPeriodObj = getModel().getValue("tax_recorded_period");
                Date date = new Date();
                if (recordedTimeObj != null) {
                    taxRecordedTime = (Date) recordedTimeObj;
                    // Both sides are truncated to the day, so any hour of today passes and only a
                    // later day is rejected.
                    if (DateUtils.trunc(taxRecordedTime).compareTo(DateUtils.trunc(date)) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("税局入账时间不能大于当前时间", "TaxRecordedEditPlugin_5", "imc-rim-formplugin", new Object[0]));
                        return;
                    }
                }
                // The period is normalized to the first of its month before comparing, so any day
                // of the current month passes and next month is rejected.
                if (recordedPeriodObj != null) {
                    taxRecordedPeriod = DateUtils.getFirstDateOfMonth((Date) recordedPeriodObj);
                    if (taxRecordedPeriod.compareTo(DateUtils.getFirstDateOfMonth(date)) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("税局入账属期不能大于当前月份", "TaxRecordedEditPlugin_11", "imc-rim-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            if ("update_purpose".equals(updateType) || "update_time_purpose".equals(updateType)) {
                Object value = getModel().getValue("tax_recorded_purpose");
                // A purpose update needs a value, so a null keeps the dialog open with a tip.
                if (value == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("税局入账用途不能为空", "TaxRecordedEditPlugin_4", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                taxRecordedPurpose = (String) value;
            }

            // The invoices are re-parsed into a JSONArray from the serialized custom param before
            // the per-invoice checks.
            JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get(INVOICES)));
            //业务规则校验
            if (taxRecordedTime != null || taxRecordedPeriod != null) {
                Date taxRecordedTimeTemp = taxRecordedTime != null ? DateUtils.trunc(taxRecordedTime) : null;
                StringBuilder message = new StringBuilder();
                String codeGroup = "";
                for (Object o : invoiceList) {
                    JSONObject object = (JSONObject) o;
                    if (null != object.get("invoice_date")) {
                        Date invoiceDate = DateUtils.trunc(object.getDate("invoice_date"));
                        // The recording day may not precede the invoice's issue day.
                        if (taxRecordedTimeTemp != null && DateUtils.compare(taxRecordedTimeTemp, DateUtils.trunc(object.getDate("invoice_date"))) < 0) {
                            codeGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));
                            String msg = String.format(
                                    ResManager.loadKDString("当前设置的税局入账时间小于发票：%1$s的开票时间", "TaxRecordedEditPlugin_6", "imc-rim-formplugin", new Object[0]), codeGroup);
                            // Messages accumulate one per line, so every offending invoice is
                            // listed at once rather than stopping at the first.
                            message.append(msg);
                            message.append(ViewUtil.LINE_SEPARATOR);
                        }
                        if (taxRecordedPeriod != null) {
                            // The period may not precede the issue month; for example, a period of
                            // March 1 against an invoice issued in mid-April adds a message.
                            if (DateUtils.compare(taxRecordedPeriod, DateUtils.getFirstDateOfMonth(object.getDate("invoice_date"))) < 0) {
                                codeGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));
                                String msg = String.format(
                                        ResManager.loadKDString("当前设置的税局入账属期小于发票：%1$s的开票月份", "TaxRecordedEditPlugin_12", "imc-rim-formplugin", new Object[0]), codeGroup);
                                message.append(msg);
                                message.append(ViewUtil.LINE_SEPARATOR);
                            }
                        }
                    }
                }
                String str = message.toString();
                // Any message cancels the whole update; the list is shown with the invoice count
                // and the dialog stays open.
                if (StringUtils.isNotBlank(str)) {
                    String recordedName = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin", new Object[0]);
                    ViewUtil.showMessage(this, recordedName, message.toString(), 0, invoiceList.size());

                    return;
                }
            }
            //更新发票字段
            RecordedConstant.batchUpateInvoiceMain((List) invoiceList.stream().map(t -> (JSONObject) t).map(t -> t.get("id")).collect(Collectors.toList()),
                    taxRecordedPurpose,
                    taxRecordedTime,
                    taxRecordedPeriod,
                    null,
                    updateType);

            // Reached only after every check passes and the batch update for all invoice ids has
            // returned; values the update type does not use were left null above.
            jsonObject.put("code", "0000"); //返回码 0000表示 成功
            jsonObject.put("message", ResManager.loadKDString("对应发票的税局入账时间或税局入账用途已更新成功", "TaxRecordedEditPlugin_7", "imc-rim-formplugin", new Object[0])); //传给前端的成功与失败的信息

            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
        }
        // Cancel closes without returning any data to the parent.
        if ("btncancel".equals(control.getKey())) {
            this.getView().close();
        }

    }
}

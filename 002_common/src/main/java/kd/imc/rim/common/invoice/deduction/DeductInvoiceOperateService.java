/*
 * Keeps the invoice ledger (rim_invoice) in step with requests sent to a deduction channel.
 * saveSubmitResult runs after a submission. It matches the channel's per-invoice answers to the
 * submitted invoices by code and number. It then writes one rim_deduct_log with an entry for each
 * accepted invoice and marks those ledger rows as in process, keeping each prior status in its
 * entry. Later result handling either writes the channel's fields back by serial number and sets
 * handing to 0 (updateBySerialNo), or puts statuses from a serial-number map back (restore).
 * saveDownInvoices and copyFields add downloaded invoices to the ledger, mapping camel-case keys
 * to underscore field names.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 抵扣相关的发票台账（rim_invoice）更新与税局用票操作日志（rim_deduct_log）
 * handing=1 表示发票有请求在税局处理中；operate_type：1勾选/撤销勾选，3农产品处理；日志status：1处理中 2已完成
 */
public class DeductInvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(DeductInvoiceOperateService.class);

    /**
     * 记录提交结果：受理的发票写入操作日志并置为处理中（statusField=handlingValue，原值存pre_status），未受理的计入失败
     *
     * @return {successNum, failNum, message}
     */
    public JSONObject saveSubmitResult(String operateType, String dkType, JSONObject param, JSONObject result,
                                       String statusField, String handlingValue) {
        JSONArray invoices = param.getJSONArray("invoices");
        // Answers are read only from a successful result. On failure data stays null, the answer
        // map is empty, and every invoice falls into the failure branch with the overall
        // description as its reason.
        JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        // Keyed with key(), so a submitted invoice meets its answer only when code and number both
        // match; a null code and an empty code give the same key.
        Map<String, JSONObject> answers = byInvoice(data == null ? null : data.getJSONArray("invoices"));
        // One log record is built up front and gathers an entry for each accepted invoice; it is
        // saved only when at least one invoice was accepted.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_deduct_log");
        List<DynamicObject> handling = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        int success = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject answer = answers.get(key(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")));
            // An invoice counts as accepted only when an answer exists and its result is the
            // string "1"; anything else adds a line to message and is counted in failNum.
            if (answer == null || !"1".equals(answer.getString("result"))) {
                // With no matching answer the overall description is the reason; with an answer,
                // that answer's own message is used.
                String reason = answer == null ? (result == null ? null : result.getString("description")) : answer.getString("message");
                message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductInvoiceOperateService_0", "imc-rim-common"),
                        CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), reason))
                        .append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            success++;
            String serialNo = invoice.getString("serialNo");
            // Loads only serial_no, handing and the chosen status field, the fields this method
            // reads or changes.
            DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", "serial_no,handing," + statusField,
                    new QFilter("serial_no", "=", serialNo).toArray());
            // The entry is added even when no ledger row is found; it then has no pre_status and
            // no row is marked.
            DynamicObject entry = log.getDynamicObjectCollection("entryentity").addNew();
            entry.set("serial_no", serialNo);
            entry.set("invoice_code", invoice.getString("invoiceCode"));
            entry.set("invoice_no", invoice.getString("invoiceNo"));
            if (main != null) {
                // pre_status records the status field as it was before it is overwritten with
                // handlingValue below.
                entry.set("pre_status", main.getString(statusField));
                main.set(statusField, handlingValue);
                main.set("handing", "1");
                handling.add(main);
            }
        }
        // data is non-null here, because success rises only when an answer was found, and answers
        // exist only from a successful result's data.
        if (success > 0) {
            log.set("tax_no", param.getString("taxNo"));
            log.set("org", param.getLong("orgId"));
            log.set("dk_type", dkType);
            log.set("operate_type", operateType);
            log.set("task_no", data.getString("taskNo"));
            log.set("deductible_mode", param.getString("deductibleMode"));
            log.set("status", "1");
            log.set("createtime", new Date());
            // The log is saved first, then all marked ledger rows in a single batch.
            SaveServiceHelper.save(new DynamicObject[]{log});
            SaveServiceHelper.save(handling.toArray(new DynamicObject[0]));
        }
        JSONObject count = new JSONObject();
        count.put("successNum", success);
        // For example, 5 submitted invoices with 3 answers of result "1" give successNum 3,
        // failNum 2, and two lines in message.
        count.put("failNum", invoices.size() - success);
        count.put("message", message.toString());
        return count;
    }

    /**
     * 勾选结果回写：example 的字段写入发票，勾选为已勾选(1)，撤销（负的抵扣方式）为未勾选(0)
     */
    public void updateSelectInvoice(JSONArray updateInvoiceArray, String deductibleMode, String taxNo) {
        // A mode starting with '-' is a cancellation, so "-1" writes authenticate_flag 0, while
        // "1" or a null mode writes 1.
        String flag = deductibleMode != null && deductibleMode.startsWith("-") ? "0" : "1";
        updateBySerialNo(updateInvoiceArray, taxNo, "authenticate_flag", flag);
    }

    /**
     * 农产品处理结果回写：有效税额、农产品部分金额及税额、抵扣用途，处理状态为已处理(2)
     */
    public void updateAgricHandleInvoice(JSONArray updateInvoiceArray, String deductibleMode, String taxNo) {
        LOGGER.info("农产品处理结果回写{}:{},{}条", taxNo, deductibleMode, updateInvoiceArray.size());
        updateBySerialNo(updateInvoiceArray, taxNo, "agric_handle_status", "2");
    }

    /**
     * 农产品处理失败：按流水号恢复农产品处理状态，处理中标志置为 status
     */
    public void updateMainInvoiceHanding(Map<String, String> serialNoStatus, String status) {
        // The status argument becomes the handing value. The agric_handle_status for each serial
        // number comes from the map.
        restore(serialNoStatus, "agric_handle_status", status);
    }

    /**
     * 勾选失败：按流水号恢复提交前的勾选状态
     */
    public void recoverSelectStatus(Map<String, String> serialNoStatus) {
        // handing is set to 0, and authenticate_flag gets the value the caller mapped to each
        // serial number.
        restore(serialNoStatus, "authenticate_flag", "0");
    }

    /**
     * 通道下载的发票主信息存入发票台账，已有的发票（同代码号码）不重复存
     */
    public void saveDownInvoices(JSONArray invoices, Long orgId) {
        // Duplicates are checked only against stored ledger rows, not against invoices gathered
        // earlier in this call, so a code and number repeated within the array is added each time.
        List<DynamicObject> newInvoices = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Queries by number only and compares codes in memory with null treated as empty, so
            // an invoice without a code matches a stored row whose code is empty.
            QFilter filter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
            String code = invoice.getString("invoiceCode");
            if (QueryServiceHelper.query("rim_invoice", "invoice_code", filter.toArray()).stream()
                    .anyMatch(row -> Objects.toString(row.getString("invoice_code"), "").equals(Objects.toString(code, "")))) {
                continue;
            }
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            copyFields(invoice, main);
            main.set("org", orgId);
            // Each new row gets a fresh serial number, the key that later updates and restores
            // look rows up by.
            main.set("serial_no", UUID.randomUUID());
            main.set("createtime", new Date());
            newInvoices.add(main);
        }
        // Saved in one call; when every invoice already exists, an empty array is passed.
        SaveServiceHelper.save(newInvoices.toArray(new DynamicObject[0]));
    }

    /**
     * 发票主信息（驼峰字段）按同名下划线字段写入，日期文本转为日期
     */
    public static void copyFields(JSONObject from, DynamicObject to) {
        for (String key : from.keySet()) {
            Object value = from.get(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                // Nested objects and arrays have no flat ledger field and are not copied.
                continue;
            }
            // String values under keys ending in Date or Time are parsed with fastjson getDate;
            // non-string values under such keys pass through unchanged.
            if (value instanceof String && (key.endsWith("Date") || key.endsWith("Time"))) {
                value = from.getDate(key);
            } else if ("invoiceType".equals(key)) {
                // invoiceType is converted to a long through DynamicObjectUtil before it is set.
                value = DynamicObjectUtil.getDynamicObjectLongValue(value);
            }
            // An underscore is put before each capital and the key is lower-cased, so invoiceCode
            // becomes invoice_code and buyerTaxNo becomes buyer_tax_no; a key with no capitals is
            // used as is.
            to.set(key.replaceAll("([A-Z])", "_$1").toLowerCase(), value);
        }
    }

    /**
     * Every key of an example, serial_no included, is written as a field name onto the matching
     * row. The status field and handing 0 are set after those keys, so they win over any
     * same-named keys in the example.
     */
    private void updateBySerialNo(JSONArray examples, String taxNo, String statusField, String status) {
        Map<String, JSONObject> bySerialNo = new HashMap<>();
        // Each example must carry serial_no; a later example with the same serial_no replaces an
        // earlier one.
        examples.forEach(e -> bySerialNo.put(((JSONObject) e).getString("serial_no"), (JSONObject) e));
        // Rows must also match buyer_tax_no, so a serial number stored under another tax number is
        // left untouched.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", null, new QFilter[]{
                new QFilter("serial_no", "in", bySerialNo.keySet()), new QFilter("buyer_tax_no", "=", taxNo)});
        for (DynamicObject invoice : invoices) {
            bySerialNo.get(invoice.getString("serial_no")).forEach((field, value) -> invoice.set(field, value));
            invoice.set(statusField, status);
            invoice.set("handing", "0");
        }
        SaveServiceHelper.save(invoices);
    }

    private void restore(Map<String, String> serialNoStatus, String statusField, String handing) {
        // A null or empty map returns without loading or saving anything.
        if (CollectionUtils.isEmpty(serialNoStatus)) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,handing," + statusField,
                new QFilter("serial_no", "in", serialNoStatus.keySet()).toArray());
        for (DynamicObject invoice : invoices) {
            // Map entries with no ledger row are ignored, since only the loaded rows are visited.
            invoice.set(statusField, serialNoStatus.get(invoice.getString("serial_no")));
            invoice.set("handing", handing);
        }
        SaveServiceHelper.save(invoices);
    }

    static Map<String, JSONObject> byInvoice(JSONArray invoices) {
        Map<String, JSONObject> map = new HashMap<>();
        // A null array gives an empty map; for a repeated code and number pair the last answer
        // wins.
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            map.put(key(invoices.getJSONObject(i).getString("invoiceCode"), invoices.getJSONObject(i).getString("invoiceNo")), invoices.getJSONObject(i));
        }
        return map;
    }

    static String key(String invoiceCode, String invoiceNo) {
        // For example, code 044001 and number 12345678 give "044001-12345678", and a null code
        // gives "-12345678".
        return Objects.toString(invoiceCode, "") + "-" + invoiceNo;
    }
}

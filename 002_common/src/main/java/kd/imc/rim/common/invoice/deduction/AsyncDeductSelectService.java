/*
 * Reads the tax bureau's outcome for an earlier asynchronous submission stored as an
 * rim_deduct_log row and applies it. doSelect asks the channel using the task number, and
 * queryResult matches each entry row to the returned invoice answers. Overridable hooks decide
 * what a success writes and what a failure restores. Successes are written to the invoices in one
 * batch, failures get their recorded pre-submission status back, and the log row is closed with
 * counts.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 异步查询税局处理结果（勾选、农产品处理），按操作日志 rim_deduct_log 的发票回写台账；
 * 默认实现对应勾选，各通道只在 dkType 上不同，农产品处理等覆盖各回写步骤
 */
public abstract class AsyncDeductSelectService {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectService.class);

    protected String dkType;

    /**
     * 查询一条处理中的操作日志的结果；税局仍在处理时不变，下次再查
     */
    public void queryResult(DynamicObject log) {
        String taxNo = log.getString("tax_no");
        String deductibleMode = log.getString("deductible_mode");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taskNo", log.getString("task_no"));
        // The org reference on the log is reduced to its id to pick the channel.
        JSONObject result = doSelect(DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), param);
        LOGGER.info("异步查询处理结果{}-{}:{}", taxNo, log.getString("task_no"), result);
        // A null reply is treated as a plain failure code.
        String errcode = result == null ? ErrorType.FAIL.getCode() : result.getString("errcode");
        // Any of the three in-progress codes returns before anything is saved, so a later run
        // queries the same task again.
        if (ErrorType.STATUS_HANDLING.getCode().equals(errcode) || ErrorType.ETAX_HANDLING.getCode().equals(errcode)
                || ErrorType.ETAX_HANDLING_1.getCode().equals(errcode)) {
            return;
        }
        // Answers are taken only from a successful reply; otherwise byInvoice gets null instead of
        // an invoice list.
        JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        Map<String, JSONObject> answers = DeductInvoiceOperateService.byInvoice(data == null ? null : data.getJSONArray("invoices"));
        JSONArray updateInvoiceArray = new JSONArray();
        Map<String, String> serialNoStatusMap = new HashMap<>();
        for (DynamicObject account : log.getDynamicObjectCollection("entryentity")) {
            // Entries are matched to answers by invoice code plus number through the same key
            // builder.
            JSONObject answer = answers.get(DeductInvoiceOperateService.key(account.getString("invoice_code"), account.getString("invoice_no")));
            // Only result "1" counts as success; a missing answer or any other result takes the
            // failure branch.
            if (answer != null && "1".equals(answer.getString("result"))) {
                JSONObject example = new JSONObject();
                example.put("serial_no", account.getString("serial_no"));
                setUpdateInvoiceData(example, account, answer, deductibleMode);
                account.set("select_result", "1");
                updateInvoiceArray.add(example);
            } else {
                // Failure detail comes from the invoice's own answer when present, else from the
                // failure code and the reply's overall description.
                account.set("select_result", answer == null ? ErrorType.FAIL.getCode() : answer.getString("code"));
                account.set("description", answer == null ? (result == null ? null : result.getString("description")) : answer.getString("message"));
                setFailInvoiceStatus(serialNoStatusMap, account);
            }
        }
        if (!updateInvoiceArray.isEmpty()) {
            updateInvoiceData(taxNo, updateInvoiceArray, deductibleMode);
        }
        recoverMainInvoiceStatus(serialNoStatusMap);
        // Status "2" closes the log; e.g. 5 entries with 3 successes give success_num 3 and
        // fail_num 2.
        log.set("status", "2");
        log.set("success_num", updateInvoiceArray.size());
        log.set("fail_num", log.getDynamicObjectCollection("entryentity").size() - updateInvoiceArray.size());
        log.set("description", result == null ? null : result.getString("description"));
        log.set("modifytime", new Date());
        // The entry rows changed above belong to log and are saved with it in this call.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 勾选成功的发票：有效税额、抵扣用途、所属税期、勾选时间
     */
    public void setUpdateInvoiceData(JSONObject example, DynamicObject account, JSONObject successJson, String deductibleMode) {
        // The default ignores account and deductibleMode; overriding services can use them.
        example.put("effective_tax_amount", successJson.getBigDecimal("effectiveTaxAmount"));
        example.put("deduction_purpose", successJson.getString("deductionPurpose"));
        example.put("tax_period", successJson.getString("taxPeriod"));
        example.put("select_time", successJson.getDate("selectTime"));
    }

    /**
     * 勾选失败的发票恢复为提交前的勾选状态
     */
    public void setFailInvoiceStatus(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
        // Keyed by serial number, so a repeated serial keeps the last entry's pre_status.
        serialNoStatusMap.put(failAccount.getString("serial_no"), failAccount.getString("pre_status"));
    }

    public void updateInvoiceData(String taxNo, JSONArray updateInvoiceArray, String deductibleMode) {
        // All successful invoices are updated in one call with the deduction mode and tax number.
        new DeductInvoiceOperateService().updateSelectInvoice(updateInvoiceArray, deductibleMode, taxNo);
    }

    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // The default query is the selection-result query of the channel picked by dkType and
        // orgId.
        return DeductServiceFactory.newInstanceForDeduct(dkType, orgId).gxInvoicesQuery(param);
    }

    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap) {
        // Nothing is restored when no entry failed.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            new DeductInvoiceOperateService().recoverSelectStatus(serialNoStatusMap);
        }
    }
}

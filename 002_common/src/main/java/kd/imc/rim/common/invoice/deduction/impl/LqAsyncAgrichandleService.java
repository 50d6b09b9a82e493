/*
 * Adapts the asynchronous deduction-select flow to agricultural invoice handling. doSelect runs
 * agricInvoiceHandleQuery, and setUpdateInvoiceData copies the returned amounts onto both a JSON
 * record and an account object. updateInvoiceData passes the collected records to
 * updateAgricHandleInvoice. setFailInvoiceStatus fills a shared serial-number-to-status map, which
 * recoverMainInvoiceStatus then writes back through updateMainInvoiceHanding.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class LqAsyncAgrichandleService extends LqAsyncDeductSelectService {

    @Override
    public void setUpdateInvoiceData(JSONObject example, DynamicObject updateAccount, JSONObject successJson, String deductibleMode) {
        if (example == null || updateAccount == null || successJson == null) {
            return;
        }
        String effectiveTaxAmountRtn = successJson.getString("effectiveTaxAmount");
        if (StringUtils.isNotEmpty(effectiveTaxAmountRtn)) {
            BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(effectiveTaxAmountRtn);
            example.put("effective_tax_amount", effectiveTaxAmount);
            updateAccount.set("effective_tax_amount", effectiveTaxAmount);
        } else {
            example.put("effective_tax_amount", updateAccount.get("effective_tax_amount"));
        }
        String agricPartialAmountRtn = successJson.getString("agricPartialAmount");
        if(StringUtils.isNotEmpty(agricPartialAmountRtn)){
            BigDecimal agricPartialAmount = BigDecimalUtil.transDecimal(agricPartialAmountRtn);
            example.put("agric_partial_amount", agricPartialAmount);
            updateAccount.set("agric_partial_amount", agricPartialAmount);
        }else{
            example.put("agric_partial_amount",  updateAccount.getBigDecimal("agric_partial_amount"));
        }
        String agricPartialTaxAmountRtn = successJson.getString("agricPartialTaxAmount");
        if(StringUtils.isNotEmpty(agricPartialTaxAmountRtn)){
            BigDecimal agricPartialTaxAmount = BigDecimalUtil.transDecimal(agricPartialTaxAmountRtn);
            example.put("agric_partial_taxamount", agricPartialTaxAmount);
            updateAccount.set("agric_partial_taxamount", agricPartialTaxAmount);
        }else{
            example.put("agric_partial_taxamount", updateAccount.getBigDecimal("agric_partial_taxamount"));
        }
        // This runs after the copies above, so mode "14" overrides any returned effective tax
        // amount with zero on both objects and sets purpose "2". Any other mode, including null,
        // gives purpose "1".
        if ("14".equals(deductibleMode)) {
            example.put("deduction_purpose", "2");
            updateAccount.set("effective_tax_amount", BigDecimal.ZERO);
            example.put("effective_tax_amount", BigDecimal.ZERO);
        } else {
            example.put("deduction_purpose", "1");
        }
    }

    @Override
    public void setFailInvoiceStatus(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
        if (StringUtils.isNotEmpty(failAccount.getString("serial_no"))) {
            //select_result 为 41 时流水状态置为空，其余置为 0
            String status = "41".equals(failAccount.getString("select_result")) ? "" : "0";
            serialNoStatusMap.put(failAccount.getString("serial_no"), status);
        }
    }

    @Override
    public void updateInvoiceData(String taxNo, JSONArray updateInvoiceArray, String deductibleMode) {
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        deductInvoiceOperateService.updateAgricHandleInvoice(updateInvoiceArray, deductibleMode, taxNo);
    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        DeductService deductService = new LqDeductService(orgId);
        return deductService.agricInvoiceHandleQuery(param);
    }

    @Override
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap) {
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceHanding(serialNoStatusMap, "0");
        }
    }
}

/*
 * Converts each downloaded invoice to main-info JSON and matches it to a ledger invoice by invoice
 * number and buyer tax number. The usage fields are then copied onto that ledger record. All
 * changed records are saved together after the loop.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企下载的进项发票带有税局的用途数据（勾选状态、有效税额、用途、所属税期、勾选时间），回写台账中已有的发票；
 * 本地有请求在处理中的发票不回写
 */
public class LqIncrementDownResultDealTask {

    /**
     * Only these keys are copied, and a key that is null in the download is left out, so a missing
     * value never blanks an existing ledger value.
     */
    private static final String[] USE_FIELDS = {"authenticateFlag", "effectiveTaxAmount", "deductionPurpose", "taxPeriod", "selectTime"};

    public void supUseDataResult(JSONArray invoices, String awsType, String taxNo) {
        List<DynamicObject> changed = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = LqConvertUtil.convertInvoiceMainInfo(invoices.getJSONObject(i), awsType);
            // One load per invoice. The match uses only the invoice number and the buyer tax
            // number, not the invoice code, and it loads only the handing and usage fields.
            DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", "handing,authenticate_flag,effective_tax_amount,deduction_purpose,tax_period,select_time",
                    new QFilter[]{new QFilter("invoice_no", "=", invoice.getString("invoiceNo")), new QFilter("buyer_tax_no", "=", taxNo)});
            // Skips the invoice when no ledger row matches or when handing is 1.
            if (main == null || "1".equals(main.getString("handing"))) {
                continue;
            }
            JSONObject useData = new JSONObject();
            for (String field : USE_FIELDS) {
                if (invoice.get(field) != null) {
                    useData.put(field, invoice.get(field));
                }
            }
            DeductInvoiceOperateService.copyFields(useData, main);
            changed.add(main);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}

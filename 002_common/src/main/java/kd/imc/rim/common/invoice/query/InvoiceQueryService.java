/*
 * Finds invoice serial numbers in rim_invoice, looking them up by code and number, by free
 * conditions, or through bill relations. It then loads full invoices and turns them into JSON.
 * queryInvoiceJson calls queryInvoices, which loads the main, type-specific detail and file
 * records for each invoice. convertInvoice merges those three records and hands them to the
 * InvoiceConvertService subclass chosen by invoice type.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票池查询
 */
public class InvoiceQueryService {

    /**
     * @param param [{invoiceCode, invoiceNo}]
     * @return 发票代码+发票号码 -> 发票流水号，查不到的不返回
     */
    public static Map<String, String> querySerialByCodeAndNo(JSONArray param) {
        Map<String, String> result = new HashMap<>(8);
        // A null param yields an empty map.
        for (int i = 0; param != null && i < param.size(); i++) {
            JSONObject obj = param.getJSONObject(i);
            // When the code is empty only the number is filtered on. The result key is the code
            // followed by the number: "011" and "123" give "011123", and no code gives "123".
            String code = StringUtils.defaultString(obj.getString("invoiceCode"));
            QFilter filter = new QFilter("invoice_no", "=", obj.getString("invoiceNo"));
            if (!code.isEmpty()) {
                filter.and("invoice_code", "=", code);
            }
            DynamicObject row = QueryServiceHelper.queryOne("rim_invoice", "serial_no", filter.toArray());
            if (row != null) {
                result.put(code + obj.getString("invoiceNo"), row.getString("serial_no"));
            }
        }
        return result;
    }

    /**
     * 按条件查询发票流水号：expenseId(+entityId)、serialNos、invoiceCode、invoiceNo、invoiceType、buyerTaxNo、salerTaxNo、
     * startDate、endDate（开票日期）；没有任何条件时为空
     */
    public static List<String> querySerialByCondition(JSONObject condition) {
        List<String> serials = new ArrayList<>(8);
        QFilter filter = null;
        String expenseId = condition.getString("expenseId");
        // An expenseId narrows the search to the bill's related invoices. If the bill has none, an
        // empty list is returned at once and the other conditions are never applied.
        if (StringUtils.isNotBlank(expenseId)) {
            List<String> related = querySerialByBill(expenseId, condition.getString("entityId"), null);
            if (related.isEmpty()) {
                return serials;
            }
            filter = new QFilter("serial_no", "in", related);
        }
        // The given serialNos are ANDed with any earlier filter, giving their intersection with
        // the bill's invoices.
        if (condition.getJSONArray("serialNos") != null) {
            filter = and(filter, new QFilter("serial_no", "in", condition.getJSONArray("serialNos")));
        }
        // Each row holds the request key, the column and the operator. startDate and endDate are
        // inclusive bounds on invoice_date.
        String[][] fields = {{"invoiceCode", "invoice_code", "="}, {"invoiceNo", "invoice_no", "="},
                {"invoiceType", "invoice_type", "="}, {"buyerTaxNo", "buyer_tax_no", "="}, {"salerTaxNo", "saler_tax_no", "="},
                {"startDate", "invoice_date", ">="}, {"endDate", "invoice_date", "<="}};
        for (String[] field : fields) {
            String value = condition.getString(field[0]);
            if (StringUtils.isNotBlank(value)) {
                // Dates are parsed with DateUtils.stringToDate, and invoiceType is parsed with
                // Long.valueOf, which throws NumberFormatException on text that is not numeric.
                Object filterValue = field[1].equals("invoice_date") ? DateUtils.stringToDate(value)
                        : field[1].equals("invoice_type") ? Long.valueOf(value) : value;
                filter = and(filter, new QFilter(field[1], field[2], filterValue));
            }
        }
        // With no condition at all the filter stays null and nothing is queried, so a full-table
        // read never happens.
        if (filter != null) {
            QueryServiceHelper.query("rim_invoice", "serial_no", filter.toArray()).forEach(row -> serials.add(row.getString("serial_no")));
        }
        return serials;
    }

    /**
     * 单据（rim_expense_relation）关联的发票流水号
     */
    public static List<String> querySerialByBill(String billId, String entityId, String resource) {
        List<String> serials = new ArrayList<>(8);
        // Reuses the attachment bill filter, so a null resource or entityId simply leaves that
        // column unfiltered.
        QueryServiceHelper.query("rim_expense_relation", "serial_no", AttachQueryService.getBillFilter(billId, entityId, resource).toArray())
                .forEach(row -> serials.add(row.getString("serial_no")));
        return serials;
    }

    private static QFilter and(QFilter filter, QFilter other) {
        // The first condition becomes the base, and every later condition is ANDed onto it.
        return filter == null ? other : filter.and(other);
    }

    /**
     * 发票的主表（main）、按类型的明细表（detail）和文件表（file）
     */
    public static List<Map<String, DynamicObject>> queryInvoices(QFilter filter) {
        List<Map<String, DynamicObject>> list = new ArrayList<>(8);
        // Main records come back ordered by invoice_date. Each one triggers a detail load and a
        // file load. The file load is limited to the current tenant, and the detail is null when
        // the type maps to no entity.
        for (DynamicObject main : BusinessDataServiceHelper.load("rim_invoice", null, filter.toArray(), "invoice_date")) {
            QFilter serialFilter = new QFilter("serial_no", "=", main.getString("serial_no"));
            String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type")));
            Map<String, DynamicObject> map = new HashMap<>(4);
            map.put("main", main);
            map.put("detail", entity == null ? null : BusinessDataServiceHelper.loadSingle(entity, null, serialFilter.toArray()));
            map.put("file", BusinessDataServiceHelper.loadSingle("rim_invoice_file", null,
                    new QFilter[]{serialFilter, new QFilter("tenant_no", "=", TenantUtils.getTenantNo())}));
            list.add(map);
        }
        return list;
    }

    /**
     * 主表、明细和文件字段合并后按发票类型转为接口json
     */
    private static JSONObject convertInvoice(Map<String, DynamicObject> invoice) {
        // Merges main, then detail, then file. Later non-empty values overwrite same-named earlier
        // ones, while the main id is kept because putAll skips "id".
        Map<String, Object> main = DynamicObjectUtil.dynamicObjectToMap(invoice.get("main"));
        InvoiceConvertService.putAll(main, DynamicObjectUtil.dynamicObjectToMap(invoice.get("detail")));
        InvoiceConvertService.putAll(main, DynamicObjectUtil.dynamicObjectToMap(invoice.get("file")));
        return InvoiceConvertService.newInstance(DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"))).convert(main);
    }

    public static JSONArray queryInvoiceJson(List<String> serialList) {
        JSONArray array = new JSONArray();
        // A null or empty list returns an empty array without running a query.
        if (serialList != null && !serialList.isEmpty()) {
            queryInvoices(new QFilter("serial_no", "in", serialList)).forEach(invoice -> array.add(convertInvoice(invoice)));
        }
        return array;
    }
}

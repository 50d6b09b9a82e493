/*
 * Answers read-only queries that link bills to invoices, attachments and covers, and returns plain
 * JSON. queryExpenseMessage flags invoices that are also tied to bills outside the current bill
 * and its related bills, describing each such link with toExpenseJson. The cover and bill-info
 * queries read rim_cover_relation, rim_cover and rim_expense, with bill filters built by
 * AttachQueryService. No method here saves anything.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据与发票、附件、封面的关系查询
 */
public class ExpenseRelationService {

    /**
     * 单据的发票及其被其他单据关联的情况（param.relevanceExpenseId 为上下游单据，不算其他单据），以及单据的附件
     *
     * @return invoiceData 发票（被其他单据关联时带 expenseInfo），repeatSerialNos 被其他单据关联的发票，attachData 附件，expenseNum
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, List<Object> serialList,
            Map<String, Object> param, String pageId) {
        // The current bill and its related bills form the set whose links are not reported as
        // repeats.
        Set<String> ownBills = new HashSet<>(4);
        ownBills.add(expenseId);
        Object relevance = param == null ? null : param.get("relevanceExpenseId");
        // relevanceExpenseId may be a list, whose items are added through String.valueOf, or any
        // other value, which is split on commas. For example, "12,34" adds 12 and 34, but "12, 34"
        // adds " 34" with its space.
        if (relevance instanceof List) {
            ((List<?>) relevance).forEach(id -> ownBills.add(String.valueOf(id)));
        } else if (relevance != null) {
            ownBills.addAll(Arrays.asList(relevance.toString().split(",")));
        }
        List<String> serials = new ArrayList<>(8);
        // A null serial list leaves the query list empty.
        if (serialList != null) {
            serialList.forEach(serial -> serials.add(String.valueOf(serial)));
        }
        JSONArray invoices = InvoiceQueryService.queryInvoiceJson(serials);
        JSONArray repeat = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONArray expenseInfo = new JSONArray();
            // One relation query runs per invoice, and every relation row whose bill is outside
            // ownBills is reported. An invoice on two other bills therefore carries two entries.
            for (DynamicObject row : QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num,entityid,resource,status",
                    new QFilter("serial_no", "=", invoice.getString("serialNo")).toArray())) {
                if (!ownBills.contains(row.getString("expense_id"))) {
                    expenseInfo.add(toExpenseJson(row));
                }
            }
            // Invoices with no outside links get no expenseInfo key and stay out of
            // repeatSerialNos.
            if (!expenseInfo.isEmpty()) {
                invoice.put("expenseInfo", expenseInfo);
                repeat.add(invoice.getString("serialNo"));
            }
        }
        JSONObject result = new JSONObject();
        result.put("invoiceData", invoices);
        result.put("repeatSerialNos", repeat);
        result.put("attachData", new AttachQueryService().queryFpzsAttach(expenseId, entityId, resurce, true));
        result.put("expenseNum", queryExpenseNumByExpenseId(expenseId));
        return result;
    }

    public String queryExpenseNumByExpenseId(String expenseId) {
        // rim_expense is read first, and the relation table is the fallback when the bill is not
        // there. null is returned when neither table has the bill.
        DynamicObject bill = QueryServiceHelper.queryOne("rim_expense", "expense_num", new QFilter("expense_id", "=", expenseId).toArray());
        if (bill == null) {
            bill = QueryServiceHelper.queryOne("rim_expense_relation", "expense_num", new QFilter("expense_id", "=", expenseId).toArray());
        }
        return bill == null ? null : bill.getString("expense_num");
    }

    /**
     * 单据的封面（coverNo 不为空时只取该封面）和附件
     */
    public JSONObject queryCoverAndAttach(String billId, String entityId, String resource, String coverNo) {
        JSONObject result = new JSONObject();
        JSONArray covers = new JSONArray();
        // An empty billId gives an empty coverData and an empty attachData without running any
        // query.
        if (StringUtils.isNotEmpty(billId)) {
            QFilter relation = new QFilter("expense_id", "=", billId);
            // resource narrows the relation lookup only when it is given.
            if (StringUtils.isNotEmpty(resource)) {
                relation.and("resource", "=", resource);
            }
            List<Object> coverIds = new ArrayList<>(2);
            QueryServiceHelper.query("rim_cover_relation", "cover_id", relation.toArray()).forEach(row -> coverIds.add(row.getLong("cover_id")));
            QFilter coverFilter = new QFilter("id", "in", coverIds);
            // coverNo only picks among this bill's covers; a cover with that number on another
            // bill is not returned.
            if (StringUtils.isNotEmpty(coverNo)) {
                coverFilter.and("cover_no", "=", coverNo);
            }
            for (DynamicObject cover : QueryServiceHelper.query("rim_cover", "id,cover_no,cover_type,cover_url,snapshot_url", coverFilter.toArray())) {
                JSONObject json = new JSONObject();
                json.put("coverId", cover.getLong("id"));
                json.put("coverNo", cover.getString("cover_no"));
                json.put("coverType", cover.getString("cover_type"));
                json.put("coverUrl", cover.getString("cover_url"));
                json.put("snapshotUrl", cover.getString("snapshot_url"));
                covers.add(json);
            }
        }
        result.put("coverData", covers);
        result.put("attachData", StringUtils.isEmpty(billId) ? new JSONArray()
                : AttachQueryService.queryAttach(AttachQueryService.getBillFilter(billId, entityId, resource)));
        return result;
    }

    /**
     * 单据信息：单据号、批次、凭证号
     */
    public JSONObject queryExpenseInfo(String expenseId, String entityId, String resource) {
        QFilter filter = AttachQueryService.getBillFilter(expenseId, entityId, resource);
        // Returns an empty object when no bill matches the filter.
        DynamicObject bill = QueryServiceHelper.queryOne("rim_expense", "expense_id,expense_num,entityid,resource,batch,voucher_no", filter.toArray());
        JSONObject json = new JSONObject();
        if (bill != null) {
            json.put("expenseId", bill.getString("expense_id"));
            json.put("expenseNum", bill.getString("expense_num"));
            json.put("entityId", bill.getString("entityid"));
            json.put("resource", bill.getString("resource"));
            json.put("batch", bill.getString("batch"));
            json.put("voucherNo", bill.getString("voucher_no"));
        }
        return json;
    }

    /**
     * Builds the shape of each outside link in expenseInfo; status is the relation row's own
     * status.
     */
    public static JSONObject toExpenseJson(DynamicObject row) {
        JSONObject json = new JSONObject();
        json.put("expenseId", row.getString("expense_id"));
        json.put("expenseNum", row.getString("expense_num"));
        json.put("entityId", row.getString("entityid"));
        json.put("resource", row.getString("resource"));
        json.put("status", row.getString("status"));
        return json;
    }
}

/*
 * Walks bill links stored in rim_expense, where each row's source_bill_id names the bill it was
 * pushed from. Upward, it follows one source_bill_id at a time. Downward, it goes level by level,
 * querying all rows whose source_bill_id is in the current level. Each walk keeps a visited set,
 * so a cycle in the links ends the walk instead of looping.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据的上下游关联（rim_expense 的 source_bill_id 记录单据由哪张单据下推生成）
 */
public class ExpenseService {

    /**
     * 上游单据，由近及远
     */
    public List<Map<String, String>> loadBillLinkUpNodes(String entityId, String billId) {
        List<Map<String, String>> nodes = new ArrayList<>(4);
        Set<String> visited = new HashSet<>(4);
        DynamicObject bill = queryBill(new QFilter("expense_id", "=", billId));
        // The start bill is not listed. Each node takes its id and entity from the child row's
        // source fields. The walk stops at a row with no source, at a missing row, or at a source
        // id already seen.
        while (bill != null && StringUtils.isNotEmpty(bill.getString("source_bill_id")) && visited.add(bill.getString("source_bill_id"))) {
            nodes.add(node(bill.getString("source_bill_id"), bill.getString("source_entityid")));
            bill = queryBill(new QFilter("expense_id", "=", bill.getString("source_bill_id")));
        }
        return nodes;
    }

    /**
     * 下游单据（逐层展开）
     */
    public List<Map<String, String>> loadBillLinkDownNodes(String entityId, String billId) {
        List<Map<String, String>> nodes = new ArrayList<>(4);
        List<String> current = new ArrayList<>(4);
        Set<String> visited = new HashSet<>(4);
        current.add(billId);
        // The start bill is marked visited, so a link back to it is not listed.
        visited.add(billId);
        while (!current.isEmpty()) {
            List<String> next = new ArrayList<>(4);
            for (DynamicObject bill : QueryServiceHelper.query("rim_expense", "expense_id,entityid",
                    new QFilter("source_bill_id", "in", current).toArray())) {
                // A bill reached twice is listed once, at the first level that finds it.
                if (visited.add(bill.getString("expense_id"))) {
                    nodes.add(node(bill.getString("expense_id"), bill.getString("entityid")));
                    next.add(bill.getString("expense_id"));
                }
            }
            // The loop ends when a level finds no new bills.
            current = next;
        }
        return nodes;
    }

    private static DynamicObject queryBill(QFilter filter) {
        return QueryServiceHelper.queryOne("rim_expense", "expense_id,source_bill_id,source_entityid", filter.toArray());
    }

    private static Map<String, String> node(String billId, String entityId) {
        Map<String, String> node = new HashMap<>(2);
        node.put("billId", billId);
        node.put("entityId", entityId);
        return node;
    }
}

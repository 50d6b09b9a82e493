/*
 * Routes expense-relation queries either to a remote call through MultiTenantService or to the
 * local ExpenseRelationService. Before the expense-message query, both paths load the downstream
 * linked bills of the expense. They merge those bill ids into param under "relevanceExpenseId", so
 * the ids sent remotely match the ids used locally. Remote results also have their invoice URLs
 * converted before they are returned.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

public class ExpenseRelationServiceAdapter {

    private static final Log LOGGER = LogFactory.getLog(ExpenseRelationServiceAdapter.class);

    /**
     * Keys in reqParams match the parameter names, including the spelling "resurce", because the
     * remote side reads them by name.
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, List<Object> serialList, Map<String, Object> param, String pageId) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("expenseId", expenseId);
            reqParams.put("resurce", resurce);
            reqParams.put("entityId", entityId);
            reqParams.put("serialList", serialList);

            //查找发票关联单据，单据号发送给对方
            ExpenseService expenseService = new ExpenseService();
            // Only the "billId" entry of each linked node is kept, so a node without it adds a
            // null id.
            List<Map<String, String>> botpBillList = expenseService.loadBillLinkDownNodes(entityId, expenseId);
            List<String> relevanceExpenseId = new ArrayList<>(botpBillList.size());
            for (Map<String, String> map : botpBillList) {
                relevanceExpenseId.add(map.get("billId"));
            }
            // The result is reassigned because addRelevanceExpenseId may create a new map when
            // param is null.
            param = addRelevanceExpenseId(param, relevanceExpenseId);
            reqParams.put("param", param);
            reqParams.put("pageId", pageId);
            // The remote reply is cast to JSONObject before its invoice URLs are rewritten by
            // convertInvoiceUrl.
            JSONObject result = (JSONObject) service.doPost("ExpenseRelationServiceOpenApiImpl", "queryExpenseMessage", reqParams);
            FileHandleMultiTenantDownService fileService = new FileHandleMultiTenantDownService();
            return fileService.convertInvoiceUrl(result);
        } else {
            ExpenseService expenseService = new ExpenseService();
            List<Map<String, String>> botpBillList = expenseService.loadBillLinkDownNodes(entityId, expenseId);
            List<String> relevanceExpenseId = new ArrayList<>(botpBillList.size());
            for (Map<String, String> map : botpBillList) {
                relevanceExpenseId.add(map.get("billId"));
            }
            param = addRelevanceExpenseId(param, relevanceExpenseId);
            return new ExpenseRelationService().queryExpenseMessage(expenseId, resurce, entityId, serialList, param, pageId);
        }
    }

    /**
     * Merges any existing relevanceExpenseId in param into the given list, which is changed in
     * place, and stores the list back. Example: list [b1] with existing "x,y" gives [b1, x, y];
     * existing List [z, null] gives [b1, z]. Duplicates are kept. A value of any other type is
     * simply overwritten. When the list is null or empty, param is returned unchanged, possibly
     * null, and the existing value is left as it was.
     */
    private Map<String, Object> addRelevanceExpenseId(Map<String, Object> param, List<String> relevanceExpenseIdList) {
        if (relevanceExpenseIdList != null && !relevanceExpenseIdList.isEmpty()) {
            if (param == null) {
                param = new HashMap<>(4);
            }
            Object relevanceExpenseId = param.get("relevanceExpenseId");
            if (relevanceExpenseId instanceof String) {
                // String.split keeps inner empty pieces, so "x,,y" adds an empty id between x and
                // y.
                String[] relevanceExpenseIdArr = ((String) relevanceExpenseId).split(",");
                relevanceExpenseIdList.addAll(Arrays.asList(relevanceExpenseIdArr).stream().collect(Collectors.toList()));
            } else if (relevanceExpenseId instanceof List) {
                List<?> list = (List<?>) relevanceExpenseId;
                for (Object obj : list) {
                    if (obj != null) {
                        relevanceExpenseIdList.add(obj.toString());
                    }
                }
            }
            LOGGER.info("查看发票关联单据{}", relevanceExpenseIdList);
            param.put("relevanceExpenseId", relevanceExpenseIdList);
        }
        return param;
    }

    /**
     * Same routing without the linked-bill lookup; the remote reply is cast straight to String.
     */
    public String queryExpenseNumByExpenseId(String expenseId) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("expenseId", expenseId);
            return (String) service.doPost("ExpenseRelationServiceOpenApiImpl", "queryExpenseNumByExpenseId", reqParams);
        }
        return new ExpenseRelationService().queryExpenseNumByExpenseId(expenseId);
    }
}

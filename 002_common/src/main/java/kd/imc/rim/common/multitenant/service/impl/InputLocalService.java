/*
 * Serves the input-service operations by querying local data directly. Each method turns its map
 * or list argument into fastjson objects by way of a JSON string. It then asks InvoiceQueryService
 * for the matching invoice serial numbers and loads those invoices with
 * FpzsLocalService.query(serials, "4"). The expense and archive queries add rows read from
 * rim_expense_relation, rim_expense, rim_cover and rim_cover_relation to that invoice list.
 * Results come back as maps built by ResultContant or ApiResult. An empty match gives a success
 * result, and a missing parameter mostly gives PARAM_NULL.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractInputService;
import kd.imc.rim.common.service.RecognitionCheckAPIService;

import org.apache.commons.lang.StringUtils;

/**
 * 本地
 */
public class InputLocalService extends AbstractInputService {

    private static final Log logger = LogFactory.getLog(InputLocalService.class);

    /**
     * 根据发票代码、发票号码查询发票
     *
     * @param param 发票代码、发票号码集合
     * @return 发票代码、发票号码与发票流水号对应关系
     */
    @Override
    public Map<String, String> queryInvoiceSerialNo(List<Map<String, String>> param) {
        // Round-tripping through a JSON string turns the list of maps into the JSONArray that
        // querySerialByCodeAndNo accepts.
        String json = SerializationUtils.toJsonString(param);
        return InvoiceQueryService.querySerialByCodeAndNo(JSONArray.parseArray(json));
    }

    /**
     * 上传发票校验
     */
    @Override
    public Map<String, Object> invoiceRecognitionCheck(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        JSONObject data = JSONObject.parseObject(json);
        ApiResult result = null;
        // Every failure becomes a failed ApiResult with an empty JSONArray as data, so a map is
        // still returned. A MsgException keeps its own error code, and any other exception gets
        // code 9999.
        try {
            JSONArray execute = RecognitionCheckAPIService.getInstance().execute(data);
            result = ApiResult.success(execute);
        } catch (MsgException e) {
            result = ApiResult.fail(e.getMessage(), e.getErrorCode());
            result.setData(new JSONArray());
        } catch (Exception e) {
            result = ApiResult.fail(e.getMessage(), "9999");
            result.setData(new JSONArray());
        }
        return ApiResult.toMap(result);
    }

    /**
     * 根据条件批量查询发票
     */
    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("queryInvoice-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        List<String> serialList = InvoiceQueryService.querySerialByCondition(jsonObj);
        // When no serial numbers match, an empty success result is returned and FpzsLocalService
        // is never called with an empty list.
        if (CollectionUtils.isEmpty(serialList)) {
            return ResultContant.createSuccessJSONObject();
        }
        FpzsLocalService fpzsService = new FpzsLocalService();
        return fpzsService.query(serialList, "4");
    }

    @Override
    public Map<String, Object> queryInvoiceByExpenseId(String expenseId) {

        // A null or empty id returns success with no data. By contrast, queryInvoiceByExpense
        // reports PARAM_NULL for a missing expenseId.
        if (StringUtils.isEmpty(expenseId)) {
            return ResultContant.createSuccessJSONObject();
        }
        Map<String, String> param = new HashMap<>(8);
        param.put("expenseId", expenseId);

        return queryInvoiceByExpense(param);
    }

    /**
     * 根据费用id,查询关联的发票
     *
     * @param param 费用id
     */
    @Override
    public Map<String, Object> queryInvoiceByExpense(Map<String, String> param) {

        // A null or empty map is rejected before any key is read. A map holding only entityId
        // passes this check and is rejected by the expenseId check below.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        logger.info("queryInvoiceByExpense-param:" + param);
        String expenseId = param.get("expenseId");
        String entityId = param.get("entityId");

        if (StringUtils.isEmpty(expenseId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("expenseId不能为空", "InputLocalService_0", "imc-rim-common"));
        }
        //查询发票流水号
        JSONObject json = new JSONObject();
        json.put("expenseId", expenseId);
        json.put("entityId", entityId);
        List<String> serialList = InvoiceQueryService.querySerialByCondition(json);
        if (CollectionUtils.isEmpty(serialList)) {
            return ResultContant.createSuccessJSONObject();
        }

        FpzsLocalService fpzsService = new FpzsLocalService();
        // The invoices are loaded first. The relation lookup below runs only when the "data" array
        // is non-empty, and that same array object is changed in place and returned.
        Map<String, Object> result = fpzsService.query(serialList, "4");
        JSONArray data = (JSONArray) result.get("data");
        if (!CollectionUtils.isEmpty(data)) {
            // The relation rows are fetched by serial number, not by expense id, so an invoice
            // also linked to other expenses gets those expenses listed too.
            QFilter filter = new QFilter("serial_no", "in", serialList);
            //查询费用关系信息
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "expense_num,expense_id,status,serial_no", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(collection)) {
                // Groups relation rows by serial number. For example, rows (S1, expense A), (S1,
                // expense B) and (S2, expense A) with requested id A give S1 two maps and S2 one
                // map, and only the two maps for A get a batch.
                Map<String, Set<Map<String, String>>> expenseInfoMap = new HashMap<>(16);
                QFilter filterExpense = new QFilter("expense_id", "=", expenseId);
                // The batch is read from the expense record of the requested id and put only on
                // that expense's relation entries.
                DynamicObject batchObject = QueryServiceHelper.queryOne("rim_expense", "batch", filterExpense.toArray());
                for (DynamicObject expense : collection) {
                    String serialNo = expense.getString("serial_no");
                    // getOrDefault supplies a new set for a serial number not seen yet, and the
                    // put below stores it. Because the entries are hash sets of maps, two rows
                    // with equal number, id, status and batch collapse into one entry.
                    Set<Map<String, String>> expenseInfoSet = expenseInfoMap.getOrDefault(serialNo, new HashSet<Map<String, String>>(8));
                    Map<String, String> map = new HashMap<>(4);
                    map.put("expenseNum", expense.getString("expense_num"));
                    map.put("expenseId", expense.getString("expense_id"));
                    map.put("status", expense.getString("status"));
                    if (batchObject != null && expenseId.equals(expense.getString("expense_id"))) {
                        map.put("batch", batchObject.getString("batch"));
                    }
                    expenseInfoSet.add(map);
                    expenseInfoMap.put(serialNo, expenseInfoSet);
                }
                // An invoice whose serial number has no relation row gets no expenseInfo key at
                // all, rather than an empty set.
                for (int i = 0; i < data.size(); i++) {
                    JSONObject invoice = data.getJSONObject(i);
                    String serialNo = invoice.getString("serialNo");
                    Set<Map<String, String>> set = expenseInfoMap.get(serialNo);
                    if (set != null) {
                        invoice.put("expenseInfo", set);
                    }
                }
            }
        }
        // A new success map carries the data array taken from the invoice query, enriched or not.
        Map<String, Object> returnResult = ResultContant.createSuccessJSONObject();
        returnResult.put("data", data);
        return returnResult;
    }

    /**
     * 根据封面编号查询关联的发票、封面附件及费用信息
     *
     * @param param 封面编号
     */
    @Override
    public Map<String, Object> queryByArchive(Map<String, String> param) {
        // A null or empty map gives PARAM_NULL. Otherwise only coverNo is read and used as the
        // cover filter.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        JSONObject returnData = new JSONObject();
        String coverNo = param.get("coverNo");
        // 获得封面id
        QFilter coverFilter = new QFilter("cover_no", "=", coverNo);
        DynamicObjectCollection coverObjs = QueryServiceHelper.query("rim_cover", "id,cover_no,cover_type,cover_url,snapshot_url", coverFilter.toArray());
        // When several covers share the number, only the first one returned is used.
        if (coverObjs == null || coverObjs.size() < 1) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("封面不存在", "InputLocalService_1", "imc-rim-common"));
        }

        FpzsLocalService fpzsService = new FpzsLocalService();
        // 获取关联单据
        QFilter coverIdFilter = new QFilter("cover_id", "=", coverObjs.get(0).get("id").toString());
        DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation", "cover_id,expense_id,resource", coverIdFilter.toArray());
        // With no relation rows for the cover, the result is a success holding an empty returnData
        // with no invoices or expense info.
        if (coverRelationObjs != null && coverRelationObjs.size() > 0) {
            // Only the first cover relation row is used: its expense id and resource select the
            // expense relation rows, and that expenseId is later passed to queryExpenseInfo.
            String expenseId = coverRelationObjs.get(0).getString("expense_id");
            QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
            QFilter resourceFilter = new QFilter("resource", "=", coverRelationObjs.get(0).get("resource"));
            DynamicObjectCollection expenseRelationObjs = QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num,entityid,serial_no,expense_type,resource", new QFilter[]{expenseIdFilter,resourceFilter});
            List<String> serialList = new ArrayList<>(expenseRelationObjs.size());
            String billId = null;
            String entityId = null;
            String resource = null;
            // Every row adds its serial number. billId, entityId and resource come from the last
            // row whose expense_id is non-empty. For example, rows with expense ids E1, "" and E1
            // give three serials and the values of the third row.
            for (DynamicObject obj : expenseRelationObjs){
                serialList.add(obj.getString("serial_no"));
                if (!StringUtils.isEmpty(obj.getString("expense_id"))){
                    billId = obj.getString("expense_id");
                    entityId = obj.getString("entityid");
                    resource = obj.getString("resource");
                }
            }
            // invoiceData is added only when at least one expense relation row exists. The cover,
            // attachment and expense queries below run either way.
            if (!CollectionUtils.isEmpty(serialList)) {
                JSONObject json = new JSONObject();
                json.put("serialNos", serialList);
                Map<String, Object> result = fpzsService.query(serialList, "4");
                JSONArray invoiceData = (JSONArray) result.get("data");
                returnData.put("invoiceData",invoiceData);
            }

            ExpenseRelationService ers = new ExpenseRelationService();
            // The keys returned by queryCoverAndAttach are merged into the top level of
            // returnData, next to invoiceData and expenseInfo.
            JSONObject coverAndAttach = ers.queryCoverAndAttach(billId, entityId, resource, null);
            returnData.putAll(coverAndAttach);
            returnData.put("expenseInfo", ers.queryExpenseInfo(expenseId,entityId,resource));
        }

        return ResultContant.createSuccessJSONObject(returnData);

    }
}

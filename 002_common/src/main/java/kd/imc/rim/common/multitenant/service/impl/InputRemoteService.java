/*
 * Implements the same input-service operations by passing each call to MultiTenantService.doPost.
 * The call carries the service name held in SERVICE, the method name as a string, and the caller's
 * argument unchanged. Whatever object doPost returns is serialised to a JSON string and parsed
 * back into a fastjson JSONObject, which gives the untyped reply its Map form. No checks are made
 * here, so empty or null arguments are forwarded as they are.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.imc.rim.common.multitenant.service.AbstractInputService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 远程
 */
public class InputRemoteService extends AbstractInputService {

    /**
     * 远程service
     */
    private String SERVICE = "InputOpenApiServiceImpl";

    /**
     * 根据条件批量查询发票
     */
    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> param) {

        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost(SERVICE, "queryInvoice", param);
        // Serialising and re-parsing accepts any concrete reply type from doPost, provided it
        // serialises to a JSON object.
        String json = SerializationUtils.toJsonString(data);
        return JSONObject.parseObject(json);
    }

    /**
     * 根据发票代码、发票号码查询发票
     *
     * @param param 发票代码、发票号码集合
     * @return 发票代码、发票号码与发票流水号对应关系
     */
    @Override
    public Map<String, String> queryInvoiceSerialNo(List<Map<String, String>> param) {

        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost(SERVICE, "queryInvoiceSerialNo", param);
        String json = SerializationUtils.toJsonString(data);
        JSONObject result = JSONObject.parseObject(json);
        // The reply object is flattened into a string map through toString on each value, so a
        // numeric or nested value arrives as its text form. The map is pre-sized to the number of
        // entries.
        Map<String, String> map = new HashMap<>(result.size());
        for (Map.Entry<String, Object> entry : result.entrySet()) {

            map.put(entry.getKey(), entry.getValue().toString());
        }

        return map;
    }

    /**
     * 上传发票校验接口
     */
    @Override
    public Map<String, Object> invoiceRecognitionCheck(Map<String, Object> param) {

        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost(SERVICE, "invoiceRecognitionCheck", param);
        String json = SerializationUtils.toJsonString(data);
        return JSONObject.parseObject(json);
    }

    @Override
    public Map<String, Object> queryInvoiceByExpenseId(String expenseId) {

        MultiTenantService multiTenantService = new MultiTenantService();
        // Unlike the other methods, this one posts a bare string rather than a map as the
        // argument.
        Object data = multiTenantService.doPost(SERVICE, "queryInvoiceByExpenseId", expenseId);
        String json = SerializationUtils.toJsonString(data);
        return JSONObject.parseObject(json);
    }

    /**
     * 根据费用id,查询关联的发票
     *
     * @param param 费用id
     */
    @Override
    public Map<String, Object> queryInvoiceByExpense(Map<String, String> param) {

        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost(SERVICE, "queryInvoiceByExpense", param);
        String json = SerializationUtils.toJsonString(data);
        return JSONObject.parseObject(json);
    }

    /**
     * 根据封面编号查询关联的发票、封面附件及费用信息
     *
     * @param param 封面编号
     */
    @Override
    public Map<String, Object> queryByArchive(Map<String, String> param) {

        MultiTenantService multiTenantService = new MultiTenantService();
        Object data = multiTenantService.doPost(SERVICE, "queryByArchive", param);
        String json = SerializationUtils.toJsonString(data);
        return JSONObject.parseObject(json);
    }
}

/*
 * Declares what the recognition plugin needs from the invoice pool: pushed invoice data,
 * attachment storage and lookup, configuration, verification and serial-number queries. It also
 * picks the implementation when an instance is created. newInstance returns
 * FpzsPluginRemoteService when MultiTenantService reports multi-tenant mode, and
 * FpzsPluginLocalService otherwise. Callers get the mode check only by going through newInstance.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService;
import kd.imc.rim.common.multitenant.service.impl.FpzsPluginRemoteService;

/**
 * 识别插件调用发票池服务接口
 *
 */
public abstract class AbstractFpzsPluginService {


    public AbstractFpzsPluginService() {

    }

    public static AbstractFpzsPluginService newInstance() {
        // A new MultiTenantService is built on each call, so the mode is read from configuration
        // every time an instance is created.
        if (new MultiTenantService().isMultiTenant()) {
            return new FpzsPluginRemoteService();
        }
        return new FpzsPluginLocalService();
    }

    public abstract List<Long> dealWxPushInvoiceData(JSONArray invoiceArray, JSONArray attachArray, JSONObject dataJson);

    public abstract List<Long> saveAwsAttach(JSONArray attachArray, Long rimUser);

    public abstract JSONObject getFpzsConfig(Long orgId);

    public abstract JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos);

    public abstract JSONObject loadAttachById(Long attachId);


    /**
     * 校验接口
     */
    public abstract JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds, List<Long> uncheckInvoiceIds);

    public abstract Map<String, List<Map<String,Object>>> queryAttachBySerialNosCondition(List<String> serialNos);

    /**
     * 校验接口
     */
    public abstract JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson);


    public abstract JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo);


    public abstract JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> customParam);


    public abstract List<Long> getMainIdBySerialNo(List<String> serialNo);
}

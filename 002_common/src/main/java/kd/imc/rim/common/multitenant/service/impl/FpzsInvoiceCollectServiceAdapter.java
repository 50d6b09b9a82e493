/*
 * Routes invoice-collection operations by tenant mode, creating a new MultiTenantService per call
 * so the mode is checked each time. In multi-tenant mode each method packs its arguments into a
 * map keyed by parameter name. It posts them to "FpzsInvoiceCollectServiceOpenApiImpl" with its
 * own method name as the operation and casts the reply to its return type. Otherwise it calls the
 * same-named method on a new local FpzsInvoiceCollectService.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

public class FpzsInvoiceCollectServiceAdapter {

    public Map<String, Map<String, Object>> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("serialNo", serialNo);
            // The generic cast is unchecked at compile time, so a reply of the wrong shape only
            // fails later, where its entries are used.
            return (Map<String, Map<String, Object>>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryInvoiceDynamicObjectBySerialNo", reqParams);
        }
        return new FpzsInvoiceCollectService().queryInvoiceDynamicObjectBySerialNo(serialNo);
    }

    public boolean exsitAttachExpenseRelation(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("serialNo", serialNo);
            // The cast unboxes to boolean, so a null reply throws NullPointerException.
            return (Boolean) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "exsitAttachExpenseRelation", reqParams);
        }
        return new FpzsInvoiceCollectService().exsitAttachExpenseRelation(serialNo);
    }

    public Map<String, Object> loadMainInvoice(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("serialNo", serialNo);
            return (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "loadMainInvoice", reqParams);
        }
        return new FpzsInvoiceCollectService().loadMainInvoice(serialNo);
    }

    public Map<String, Object> queryMainInvoice(Long invoiceType, String invoiceCode, String invoiceNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            // invoiceType stays a Long in the map, leaving its serialization to doPost.
            reqParams.put("invoiceType", invoiceType);
            reqParams.put("invoiceCode", invoiceCode);
            reqParams.put("invoiceNo", invoiceNo);
            return (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryMainInvoice", reqParams);
        }
        return new FpzsInvoiceCollectService().queryMainInvoice(invoiceType, invoiceCode, invoiceNo);
    }

    public Map<String, Object> queryAirInvoice(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("serialNo", serialNo);
            return (Map<String, Object>) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "queryAirInvoice", reqParams);
        }
        return new FpzsInvoiceCollectService().queryAirInvoice(serialNo);
    }

    public void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("beforeInvoiceInfo", beforeInvoiceInfo);
            reqParams.put("afterInvoiceInfo", afterInvoiceInfo);
            reqParams.put("finalSerialNo", finalSerialNo);
            // The remote reply is ignored, and the return stops the local insert from running as
            // well.
            service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "insertModifyHisInfo", reqParams);
            return;
        }
        new FpzsInvoiceCollectService().insertModifyHisInfo(beforeInvoiceInfo, afterInvoiceInfo, finalSerialNo);
    }

    public JSONObject createImage(String invoice) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("invoice", invoice);
            // The reply must be a JSONObject or the cast throws ClassCastException.
            return (JSONObject) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "createImage", reqParams);
        }
        return new FpzsInvoiceCollectService().createImage(invoice);
    }

    public JSONObject getFileBySerial(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>();
            reqParams.put("serialNo", serialNo);
            // The map is built with the default capacity here, unlike the sized maps in the other
            // methods.
            return (JSONObject) service.doPost("FpzsInvoiceCollectServiceOpenApiImpl", "getFileBySerial", reqParams);
        }
        return new FpzsInvoiceCollectService().getFileBySerial(serialNo);
    }
}

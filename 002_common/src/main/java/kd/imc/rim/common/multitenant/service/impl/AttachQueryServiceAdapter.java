/*
 * Looks up attachments for an invoice serial number. In multi-tenant mode it asks
 * MultiTenantService remotely and passes the returned array through
 * FileHandleMultiTenantDownService.convertInvoiceUrl. Otherwise it queries AttachQueryService
 * locally.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

public class AttachQueryServiceAdapter {

    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            JSONObject reqParams = new JSONObject();
            reqParams.put("serialNo", serialNo);
            // The reply is cast to JSONArray, so a reply of any other type throws
            // ClassCastException here.
            JSONArray result = (JSONArray) service.doPost("AttachQueryServiceOpenApiImpl", "getAttachsMapByInvoiceSerialNo", reqParams);
            FileHandleMultiTenantDownService fileservice = new FileHandleMultiTenantDownService();
            return fileservice.convertInvoiceUrl(result);
        }
        return new AttachQueryService().getAttachsMapByInvoiceSerialNo(serialNo);
    }
}

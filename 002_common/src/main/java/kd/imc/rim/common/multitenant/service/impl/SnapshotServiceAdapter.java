/*
 * Updates an invoice's file given a file hash and a serial number. When isMultiTenant() is true,
 * both values are sent through MultiTenantService.doPost to SnapshotServiceOpenApiImpl; otherwise
 * a new SnapshotService is called directly. The doPost reply is cast to JSONObject, so both
 * branches return the same type.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 代理类
 */
public class SnapshotServiceAdapter {

    /**
     * 更新发票文件
     *
     * @param fileHash 文件HASH
     * @param serialNo 发票流水号
     */
    public JSONObject updateInvoiceFile(String fileHash, String serialNo) {

        MultiTenantService multiTenantService = new MultiTenantService();
        if (multiTenantService.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<String, Object>(10);
            reqParams.put("fileHash", fileHash);
            reqParams.put("serialNo", serialNo);

            return (JSONObject) multiTenantService.doPost("SnapshotServiceOpenApiImpl", "updateInvoiceFile",
                    reqParams);
        }

        return new SnapshotService().updateInvoiceFile(fileHash, serialNo);
    }
}

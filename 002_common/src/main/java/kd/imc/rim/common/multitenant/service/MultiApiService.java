/*
 * Base for the transport used to reach the invoice pool: posting JSON, downloading and uploading
 * files, and reporting whether multi-tenant mode is on. newInstance always builds an
 * FpyMultiApiService from the "rim_fpzs_multitenant" configuration entries. Nothing here sets the
 * two protected fields.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.multitenant.service.impl.FpyMultiApiService;
import kd.imc.rim.common.utils.ImcConfigUtil;

public abstract class MultiApiService {

    protected boolean multiTenantFlag = false;

    protected MultiTenantConfig multiTenantConfig;


    public static MultiApiService newInstance() {
        Map<String, String> configMap = ImcConfigUtil.getValue("rim_fpzs_multitenant");
        return new FpyMultiApiService(configMap);
    }


    public abstract boolean isMultiTenant();

    public abstract Object doPost(String url, String service, JSONObject param);

    public abstract String downloadFile(String remoteUrl, String fileId);

    public abstract String uploadFile(String localUrl, String fileName);

    public MultiTenantConfig getMultiTenantConfig() {
        return multiTenantConfig;
    }
}

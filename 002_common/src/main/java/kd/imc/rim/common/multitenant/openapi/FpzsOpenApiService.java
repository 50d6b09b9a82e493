/*
 * Base type for the services the controller dispatches to. newInstance loads a subclass by name
 * from the impl package through reflection, and each subclass supplies doBusiness. The helper
 * methods turn the untyped request payload into fastjson objects and add an org id resolved from
 * its org number.
 */
package kd.imc.rim.common.multitenant.openapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

public abstract class FpzsOpenApiService {

    private static final Log logger = LogFactory.getLog(FpzsOpenApiService.class);

    public static FpzsOpenApiService newInstance(FpzsServiceOpenApiRequest request) {
        // reqService is appended to a fixed package. The class needs a public no-argument
        // constructor and must extend this type.
        String className = "kd.imc.rim.common.multitenant.openapi.impl." + request.getReqService();
        try {
            return (FpzsOpenApiService)Class.forName(className).newInstance();
        } catch (Exception e) {
            logger.error("service错误" + request.getReqService(),e);
            return null;
        }
    }

    public abstract ApiResult doBusiness(FpzsServiceOpenApiRequest request);

    public JSONObject getJSONObject(Object param) {
        // The payload is serialized to JSON and parsed again, so any serializable object becomes a
        // JSONObject.
        String json = SerializationUtils.toJsonString(param);
        return JSONObject.parseObject(json);
    }

    public JSONArray getJSONArray(Object param) {
        String json = SerializationUtils.toJsonString(param);
        return JSONArray.parseArray(json);
    }

    // 注入orgId
    public void setOrgId(JSONObject jsonObject, String orgIdKey){
        // Reads "orgNumber", resolves it, and stores the id under the caller's key. A null object
        // is left untouched.
        if (jsonObject != null){
            MultiTenantService service = new MultiTenantService();
            Long orgId = service.getOrgId(jsonObject.getString("orgNumber"));
            jsonObject.put(orgIdKey, orgId);
        }
    }
}

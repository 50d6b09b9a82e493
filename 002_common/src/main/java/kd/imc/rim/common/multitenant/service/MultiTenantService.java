/*
 * Gives callers one entry point to the invoice pool, fixing at construction whether multi-tenant
 * mode is on. It posts service calls with the request context's tenant, account, trace id and
 * caller identity attached, the organisation and user sent as numbers looked up from cached
 * bos_org and bos_user records. It also maps file addresses between local storage and the pool. In
 * multi-tenant mode, stored local/remote pairs are consulted before downloading or uploading
 * through the MultiApiService. With the mode off, getLocalUrl, getRemoteUrl and uploadFileUrl
 * return their input unchanged.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.tuple.Pair;

public class MultiTenantService {

    private static final Log logger = LogFactory.getLog(MultiTenantService.class);

    /**
     * Set once in the constructor. getLocalUrl, getRemoteUrl and uploadFileUrl read it to decide
     * whether to involve the pool.
     */
    private boolean multiTenantFlag = false;

    /**
     * Initialised before the constructor body runs, which lets the constructor read the mode from
     * it.
     */
    private MultiApiService apiService = MultiApiService.newInstance();

    public static String LOCAL_FILE = "LOCAL_FILE";

    public MultiTenantService() {
        if (apiService != null) {
            multiTenantFlag = apiService.isMultiTenant();
        }
    }

    public boolean isMultiTenant() {
        return multiTenantFlag;
    }

    /**
     * post请求发票池服务，未传组织或用户时取当前上下文
     */
    public Object doPost(String service, String method, Object param, Long orgId, Long userId) {
        JSONObject params = new JSONObject();
        RequestContext context = RequestContext.get();
        // Null or non-positive ids fall back to the request context. The three-argument overload
        // passes 0L for both, so it always uses the current org and user.
        if (orgId == null || orgId <= 0) {
            orgId = context.getOrgId();
        }
        if (userId == null || userId <= 0) {
            userId = Long.parseLong(context.getUserId());
        }
        // An org or user with no cached record is sent as null.
        params.put("reqOrgNumber", getOrgNumber(orgId));
        params.put("reqUerNumber", getUserNumber(userId));
        params.put("reqTenantId", context.getTenantId());
        params.put("reqAccountId", context.getAccountId());
        params.put("reqTraceId", context.getTraceId());
        params.put("reqService", service);
        params.put("reqMethod", method);
        params.put("reqParam", param);
        try {
            // Every call goes to one endpoint. The service and method names travel in the body as
            // reqService and reqMethod.
            Object result = this.apiService.doPost("/kapi/v2/rim/multitenant/fpzs/service", "multitenant/fpzs/service", params);
            String resultStr = null;
            // The transport may return a JSON string or an object. Objects are serialised first,
            // so both are parsed the same way.
            if (result instanceof String) {
                resultStr = (String) result;
            } else {
                resultStr = SerializationUtils.toJsonString(result);
            }
            JSONObject resultObject = JSONObject.parseObject(resultStr);
            // An errorCode of "0000" returns only the data field. Any other code is thrown as a
            // KDBizException carrying the pool's code, message and data.
            if ("0000".equals(resultObject.getString("errorCode"))) {
                return resultObject.get("data");
            } else {
                throw new KDBizException(new ErrorCode(resultObject.getString("errorCode"),
                        resultObject.getString("message")), new Object[]{resultObject.get("data")});
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("http请求出错", e);
            throw new KDBizException(String.format(ResManager.loadKDString("http请求出错[%1$s],traceId:%2$s", "MultiTenantService_0", "imc-rim-common"), e.getMessage(), context.getTraceId()));
        }
    }

    public Object doPost(String service, String method, Object param) {
        return doPost(service, method, param, 0L, 0L);
    }

    public String getOrgNumber(long orgId) {
        DynamicObject receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",
                (new QFilter("id", "=", Long.valueOf(orgId))).toArray());
        if (receiverObj != null) {
            return receiverObj.getString("number");
        }
        return null;
    }

    /**
     * An empty number and an unknown number both return 0, never null.
     */
    public Long getOrgId(String orgNumber) {
        if (StringUtils.isNotEmpty(orgNumber)) {
            DynamicObject receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",
                    (new QFilter("number", "=", orgNumber)).toArray());
            if (receiverObj != null) {
                return receiverObj.getLong("id");
            }
        }
        return 0L;
    }

    public String getUserNumber(long userId) {
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number",
                (new QFilter("id", "=", Long.valueOf(userId))).toArray());
        if (userObj != null) {
            return userObj.getString("number");
        }
        return null;
    }

    public Long getUserId(String userNumber) {
        if (StringUtils.isNotEmpty(userNumber)) {
            DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number",
                    (new QFilter("number", "=", userNumber)).toArray());
            if (userObj != null) {
                return userObj.getLong("id");
            }
        }
        return 0L;
    }

    public MultiTenantConfig getMultiTenantConfig() {
        return this.apiService.getMultiTenantConfig();
    }

    public Map<String, String> queryLocalUrl(Set<String> urlList) {

        return queryLocalUrl(urlList, false);
    }

    /**
     * Maps remote URLs to local paths. It queries rim_download_file by the file id of each URL and
     * keeps rows with a non-empty file_url. When down is true, each URL still unmapped is resolved
     * through getLocalUrl, which may download it. Example: for {a, b} with a stored row only for
     * a, the query gives a→pathA. With down set, b is then resolved and added if a path comes
     * back.
     */
    public Map<String, String> queryLocalUrl(Set<String> urlList, boolean down) {
        Map<String, String> fileMap = new HashMap<>(8);
        if (urlList == null || urlList.isEmpty()) {
            return fileMap;
        }
        Set<String> urlIdSet = new HashSet<>(urlList.size());
        urlList.forEach(url -> urlIdSet.add(FileUtils.getFileId(url)));
        QFilter filter = new QFilter("fileid", "in", urlIdSet);
        DynamicObjectCollection objList = QueryServiceHelper.query("rim_download_file", "id,file_url,http_url", new QFilter[]{filter});
        for (DynamicObject obj : objList) {
            String remoteUrl = obj.getString("http_url");
            String localUrl = obj.getString("file_url");
            if (!StringUtils.isEmpty(localUrl)) {
                // The keys are the stored http_url values. The down pass looks up the caller's
                // URLs, so a URL counts as found only if it equals a stored http_url.
                fileMap.put(remoteUrl, localUrl);
            }
        }
        if (down) {
            urlList.forEach(url -> {
                if (fileMap.get(url) == null) {
                    String local = getLocalUrl(url, true);
                    if (StringUtils.isNotEmpty(local)) {
                        fileMap.put(url, local);
                    }
                }
            });
        }
        return fileMap;
    }


    /**
     * 根据发票池获取的远程文件地址返回本地地址
     * @param remoteUrl 远程文件地址
     * @param down 本地不存在时是否下载
     * @return 本地文件地址:临时文件存储路径
     */
    public String getLocalUrl(String remoteUrl, boolean down) {
        // Outside multi-tenant mode, and for empty input, the given address is returned as is.
        if (!this.multiTenantFlag || StringUtils.isEmpty(remoteUrl)) {
            return remoteUrl;
        }
        String fileId = FileUtils.getFileId(remoteUrl);
        // This method reads the left value of the stored pair as the local path. getRemoteUrl
        // reads the right value as the remote address.
        Pair<String, String> pair = FileUtils.queryFileUrl(fileId);
        if (pair != null && StringUtils.isNotEmpty(pair.getLeft())) {
            return pair.getLeft();
        }
        if (down) {
            return this.apiService.downloadFile(remoteUrl, fileId);
        }
        // With down false and no stored local copy, the result is null, not the remote URL.
        return null;

    }

    public String getLocalUrl(String remoteUrl) {

        return getLocalUrl(remoteUrl, true);
    }


    /**
     * 获取远程文件地址，未上传时先上传
     * @param localUrl 本地文件地址 ：附件
     * @return 远程文件地址 ：发票池
     */
    public String getRemoteUrl(String localUrl, String fileName) {
        if (!this.multiTenantFlag) {
            return localUrl;
        }
        if (StringUtils.isEmpty(localUrl)) {
            return localUrl;
        }
        // A remote address already stored for this file id is reused, so the file is uploaded only
        // once. Only a non-empty upload result is saved, so an upload that returns nothing is
        // tried again on the next call.
        String fileId = FileUtils.getFileId(localUrl);
        Pair<String, String> pair = FileUtils.queryFileUrl(fileId);
        if (pair != null && StringUtils.isNotEmpty(pair.getRight())) {
            return pair.getRight();
        }
        String remoteUrl = this.apiService.uploadFile(localUrl, fileName);
        if (StringUtils.isNotEmpty(remoteUrl)) {
            FileUtils.saveFilePath(remoteUrl, localUrl, fileId, FileUtils.getFileType(fileName));
        }
        return remoteUrl;
    }

    /**
     * In multi-tenant mode the URL is resolved to a local path through getLocalUrl, downloading it
     * when no local copy is stored.
     */
    public String uploadFileUrl(String fileUrl) {
        if (!this.multiTenantFlag) {
            return fileUrl;
        }
        return getLocalUrl(fileUrl);
    }
}

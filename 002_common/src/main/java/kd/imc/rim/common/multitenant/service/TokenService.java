/*
 * Gets an access token for a tenant configuration in two HTTP steps. First it posts appId,
 * appSecuret and accountId to the app-token endpoint. Then it posts user, usertype, the returned
 * app token and accountId to the login endpoint. The access_token from the reply is cached under a
 * key made from account id and user, so repeat calls skip both requests while the cached value
 * lasts. Every failure reaches the caller as a KDBizException with a localized message.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.HttpUtil;

public class TokenService {

    private static final Log logger = LogFactory.getLog(TokenService.class);

    public static final String getAppTokenUrl = "/api/getAppToken.do";

    public static final String loginUrl = "/api/login.do";

    public String login(MultiTenantConfig tenantConfig) {
        try {
            // The parts are joined with no separator, so account "A1" and user "u" give the key
            // "token_A1u".
            String cacheKey = "token_" + tenantConfig.getAccountId() + tenantConfig.getUser();
            String cache = CacheHelper.get(cacheKey);
            // A missing or empty cached value falls through to a fresh login.
            if (StringUtils.isNotEmpty(cache)) {
                return cache;
            }
            String app_token = getAppToken(tenantConfig);

            JSONObject params = new JSONObject();
            params.put("user", tenantConfig.getUser());
            params.put("usertype", tenantConfig.getUsertype());
            params.put("apptoken", app_token);
            params.put("accountId", tenantConfig.getAccountId());

            String data = HttpUtil.doPostJson(tenantConfig.getBaseUrl() + loginUrl, tenantConfig.getProxy(), null, params.toJSONString());
            JSONObject json = JSONObject.parseObject(data);
            // Any state other than "success" is turned into an error that carries the server's
            // errorMsg.
            if ("success".equals(json.getString("state"))) {
                JSONObject respData = json.getJSONObject("data");
                String token = respData.getString("access_token");
                // The token is cached with a lifetime of 180 in CacheHelper's unit, and only after
                // a successful login, so failures are never cached.
                CacheHelper.put(cacheKey, token, 180);
                return token;
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("获取access_token失败：%1$s", "TokenService_0", "imc-rim-common", new Object[0]), json.getString("errorMsg")));
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("获取access_token失败", e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取access_token失败：%1$s", "TokenService_0", "imc-rim-common", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Posts the app credentials and reads data.app_token from a "success" reply; a blank body or
     * any other state raises an error, so login never continues without a reply.
     */
    private String getAppToken(MultiTenantConfig tenantConfig) {
        JSONObject map = new JSONObject();
        map.put("appId", tenantConfig.getAppId());
        map.put("appSecuret", tenantConfig.getAppSecuret());
        map.put("accountId", tenantConfig.getAccountId());

        try {
            String data = HttpUtil.doPostJson(tenantConfig.getBaseUrl() + getAppTokenUrl, tenantConfig.getProxy(), null, map.toJSONString());
            if (StringUtils.isBlank(data)) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取AppToken失败：%1$s", "TokenService_1", "imc-rim-common", new Object[0]), ResManager.loadKDString("返回结果为空", "TokenService_2", "imc-rim-common", new Object[0])));
            }
            JSONObject json = JSON.parseObject(data);
            if ("success".equals(json.getString("state"))) {
                JSONObject respData = json.getJSONObject("data");
                return respData.getString("app_token");
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("获取AppToken失败：%1$s", "TokenService_1", "imc-rim-common", new Object[0]), json.getString("errorMsg")));
            }
        } catch (Exception e) {
            logger.error("获取AppToken失败", e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取AppToken失败：%1$s", "TokenService_1", "imc-rim-common", new Object[0]), e.getMessage()));
        }
    }
}

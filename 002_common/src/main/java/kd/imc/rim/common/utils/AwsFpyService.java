/*
 * Client for the remote invoice service configured under rim_aws_fpy. It obtains an access token
 * per tax number, builds API urls and an optional HTTP proxy, and posts invoice check requests.
 * postCheckInvoice first resolves a token through getAccessToken. That method serves the token
 * from cache when present, and otherwise requests one and caches it. The check fields are then
 * posted as JSON with the token in the query string. Failures come back as error JSON or as a null
 * token rather than as exceptions.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;

/**
 * 发票云接口：参数 rim_aws_fpy（url、client_id、client_secret、proxy），按组织税号取 access_token 并缓存
 */
public class AwsFpyService {

    private static final Log logger = LogFactory.getLog(AwsFpyService.class);

    /**
     * The configuration is read once when the instance is created. newInstance builds a new
     * instance each time, so each one sees the current values.
     */
    private final Map<String, String> config = ImcConfigUtil.getValue("rim_aws_fpy");

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /**
     * @return 取不到时为null
     */
    public String getAccessToken(long orgId) {
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // Orgs that share a tax number share one cached token.
        String cacheKey = "rim_aws_token_" + taxNo;
        String token = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        JSONObject param = new JSONObject();
        param.put("client_id", config.get("client_id"));
        param.put("client_secret", config.get("client_secret"));
        param.put("taxNo", taxNo);
        try {
            JSONObject result = JSONObject.parseObject(HttpUtil.doPostJson(config.get("url") + "/token", getProxy(), null,
                    param.toJSONString()));
            // A failed response is logged and not cached, so the next call asks for a token again.
            if (!ResultContant.isSuccess(result)) {
                logger.info("发票云获取token失败：{}", result);
                return null;
            }
            token = result.getJSONObject("data").getString("access_token");
            // 提前一分钟过期
            CacheHelper.put(cacheKey, token, Math.max(result.getJSONObject("data").getIntValue("expires_in") - 60, 1));
            return token;
        } catch (Exception e) {
            logger.error("发票云获取token异常", e);
            return null;
        }
    }

    public String getUrl(String apiKey, String token) {
        // apiKey becomes a path segment after the base url, and the token goes in as the query
        // parameter "token".
        return config.get("url") + '/' + apiKey + "?token=" + token;
    }

    /**
     * @return 未配置代理（host:port）时为null
     */
    public HttpHost getProxy() {
        String proxy = config.get("proxy");
        // The value is trimmed before parsing, and a blank value means a direct connection.
        return StringUtils.isBlank(proxy) ? null : HttpHost.create(proxy.trim());
    }

    /**
     * 发票查验，发票类型按发票云类型传递
     */
    public JSONObject postCheckInvoice(String apiKey, CheckParam checkParam) {
        Map<String, Object> extMap = checkParam.getExtMap();
        // Without an extension map the org id is 0, and that value is used for the token lookup.
        long orgId = extMap == null ? 0L : BigDecimalUtil.transDecimal(extMap.get("orgId")).longValue();
        String token = getAccessToken(orgId);
        if (StringUtils.isEmpty(token)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("获取发票云授权失败", "AwsFpyService_0", "imc-rim-common"));
        }
        JSONObject param = new JSONObject();
        param.put("invoiceCode", checkParam.getInvoiceCode());
        param.put("invoiceNo", checkParam.getInvoiceNo());
        param.put("invoiceDate", checkParam.getInvoiceDate());
        param.put("invoiceMoney", checkParam.getInvoiceMoney());
        param.put("checkCode", checkParam.getCheckCode());
        // The local invoice type is mapped to the remote service's type code before sending.
        param.put("invoiceType", InputInvoiceTypeEnum.getAwsType(checkParam.getInvoiceType()));
        // taxNo and eid are sent as null when there is no extension map.
        param.put("taxNo", extMap == null ? null : extMap.get("taxNo"));
        param.put("eid", extMap == null ? null : extMap.get("eid"));
        try {
            JSONObject result = JSONObject.parseObject(HttpUtil.doPostJson(getUrl(apiKey, token), getProxy(), null,
                    param.toJSONString()));
            // A body that parses to null is reported as a generic FAIL result.
            return result == null ? ResultContant.createJSONObject(ErrorType.FAIL) : result;
        } catch (Exception e) {
            logger.error("发票云查验异常", e);
            // The exception message becomes the error description returned to the caller.
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
        }
    }
}

/*
 * Connects MultiApiService to a remote invoice-assistant service whose settings come from a string
 * map. The constructor fills MultiTenantConfig and turns on multi-tenant mode only for enable "1".
 * doPost, downloadFile and uploadFile each log in through TokenService first, which reuses a
 * cached token. They pass the token as the access_token query parameter on the request they build
 * from the base URL.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.multitenant.service.MultiApiService;
import kd.imc.rim.common.multitenant.service.TokenService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FpyMultiApiService extends MultiApiService {

    private static final Log logger = LogFactory.getLog(FpyMultiApiService.class);

    /**
     * A null configMap leaves an empty MultiTenantConfig, and any enable value other than "1"
     * leaves multiTenantFlag untouched.
     */
    public FpyMultiApiService(Map<String, String> configMap) {
        multiTenantConfig = new MultiTenantConfig();
        if (configMap != null) {
            String enableFlag = configMap.get("enable");
            if ("1".equals(enableFlag)) {
                multiTenantFlag = true;
            }
            String baseUrl = configMap.get("baseUrl");
            if (StringUtils.isNotEmpty(baseUrl) && !baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            multiTenantConfig.setBaseUrl(baseUrl);
            multiTenantConfig.setAccountId(configMap.get("accountId"));
            multiTenantConfig.setAppId(configMap.get("appId"));
            multiTenantConfig.setAppSecuret(configMap.get("appSecuret"));
            multiTenantConfig.setUser(configMap.get("user"));
            multiTenantConfig.setUsertype(configMap.get("usertype"));
        }
    }

    @Override
    public boolean isMultiTenant() {
        return multiTenantFlag;
    }

    @Override
    public Object doPost(String apiUrl, String apiNumber, JSONObject params) {
        long start = System.currentTimeMillis();
        TokenService tokenService = new TokenService();
        String token = tokenService.login(multiTenantConfig);
        RequestContext context = RequestContext.get();
        try {
            String result = HttpUtil.doPostJson(multiTenantConfig.getBaseUrl() + apiUrl + "?access_token=" + token, multiTenantConfig.getProxy(), null, params.toJSONString());
            // Logs the elapsed milliseconds since before the login, so token time is included.
            logger.info("发票助手多租户请求1:{},耗时{}", context.getTraceId(), System.currentTimeMillis() - start);
            return result;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("http请求出错", e);
            throw new KDBizException(String.format(ResManager.loadKDString("http请求出错[%1$s],traceId:%2$s", "FpyMultiApiService_0", "imc-rim-common", new Object[0]), e.getMessage(), context.getTraceId()));
        }
    }

    /**
     * URL-encodes with UTF-8, e.g. "a b/c" becomes "a+b%2Fc". If encoding fails it returns the
     * input unchanged.
     */
    private String getEncodeParam(String params) {
        try {
            params = URLEncoder.encode(params, "utf-8");
        } catch (Exception e) {
            logger.info("参数encode转换失败");
        }
        return params;
    }

    @Override
    public String downloadFile(String remoteUrl, String fileId) {
        RequestContext context = RequestContext.get();
        // 登录发票助手返回access_token
        TokenService tokenService = new TokenService();
        String token = tokenService.login(multiTenantConfig);
        String baseUrl = multiTenantConfig.getBaseUrl();
        String downloadUrl = baseUrl + "/attachment/download.do?path=" + getEncodeParam(remoteUrl) + "&access_token=" + token;
        HttpClient client = HttpUtil.getConnection(null, false);
        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(downloadUrl));
        CloseableHttpResponse response = null;
        String fileName = "";
        try {
            response = (CloseableHttpResponse) client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status is treated as "no file" rather than an error.
            if (HttpStatus.SC_OK != statusCode) {
                return null;
            }
            Pair<String, byte[]> pair = FileUtils.getContentFromResonse(remoteUrl, response);
            // No content at all is an error, unlike the non-200 case above.
            if (pair == null || pair.getRight() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("下载文件失败[%1$s],traceId:%2$s", "FpyMultiApiService_1", "imc-rim-common", new Object[0]), "", context.getTraceId()));
            }
            // The left part of the pair serves as the file extension; an "html" body containing
            // the "附件不存在" text means the attachment is absent, so null is returned.
            if ("html".equals(pair.getLeft())) {
                String content = new String(pair.getRight());
                if (content.indexOf("附件不存在") >= 0) {
                    logger.info("附件不存在{}", remoteUrl);
                    return null;
                }
            }
            fileName = fileId + "." + pair.getLeft();
            String storePath = FileUploadUtils.getInvoiceDir("multitenant") + fileName;
            String savepath = FileUploadUtils.uploadBytes(storePath, fileName, pair.getRight());
            if (StringUtils.isNotEmpty(savepath)) {
                String fileType = FileUtils.getFileType(fileName);
                FileUtils.saveFilePath(remoteUrl, savepath, fileId, fileType);
            } else {
                logger.info("发票助手多租户下载文件上传失败:{},{}", fileId, remoteUrl);
            }
            return savepath;
        } catch (Exception e) {
            logger.info("下载文件失败" + remoteUrl, e);
            throw new KDBizException(String.format(ResManager.loadKDString("下载文件失败[%1$s],traceId:%2$s", "FpyMultiApiService_1", "imc-rim-common", new Object[0]), e.getMessage(), context.getTraceId()));
        } finally {
            // Runs on every path, including the early null returns, so the response is always
            // closed.
            IOUtils.closeQuietly(response);
        }

    }

    @Override
    public String uploadFile(String localUrl, String fileName) {
        //获取文档
        try (InputStream fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(localUrl)) {
            // 登录发票助手返回access_token
            TokenService tokenService = new TokenService();
            String token = tokenService.login(multiTenantConfig);
            String baseUrl = multiTenantConfig.getBaseUrl() + "/attachment/upload.do?access_token=" + token;
            String result = HttpUtil.postFormData(baseUrl, null, null, fileInputStream, UUID.randomUUID() + "." + FileUtils.getFileType(fileName), null, 3000, 60000);
            logger.info("上传中台文件服务器结果：{}", result);
            if (result == null) {
                return null;
            }
            // status 为 success 表示上传成功：
            JSONObject obj = JSONObject.parseObject(result);
            if (!"success".equals(obj.getString("status"))) {
                return null;
            }
            // url 为 上传成功的文件地址：
            return obj.getString("url");
        } catch (Exception e) {
            logger.info("上传中台文件服务器出错：", e);
            return null;
        }
    }
}

/*
 * Sends HTTP POST requests, either a JSON body or a multipart file upload, and returns the
 * response body as UTF-8 text. Every client from getConnection is built over one static pooling
 * connection manager that is marked as shared, so a new client is made per call while the pooled
 * connections outlive it. Both POST methods collapse repeated slashes in the URL path with
 * replaceUrl and copy the caller's headers. They then pass the request to execute, which closes
 * the response and so returns its connection to the pool.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * http请求工具类
 */
public class HttpUtil {

    private static final Log logger = LogFactory.getLog(HttpUtil.class);

    /**
     * Milliseconds allowed for setting up a connection. Together with SOCKET_TIMEOUT (60 s without
     * data while reading) it forms the default request config of every client.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private static final int SOCKET_TIMEOUT = 60000;

    // 所有客户端共用一个连接池，未关闭的客户端不会占住连接
    private static final PoolingHttpClientConnectionManager POOL = new PoolingHttpClientConnectionManager();

    static {
        // Allows at most 200 open connections in total and 50 to any one host and port, shared by
        // all callers of this class.
        POOL.setMaxTotal(200);
        POOL.setDefaultMaxPerRoute(50);
    }

    /**
     * 获取http客户端
     *
     * @param proxy 代理，可为空
     * @param useSystemProxy 未指定代理时是否使用jvm的代理设置（http.proxyHost等）
     */
    public static CloseableHttpClient getConnection(HttpHost proxy, boolean useSystemProxy) {
        // A non-null proxy here is used for the route. With null the connection is direct, or
        // follows the JVM proxy properties when useSystemProxy is true.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT)
            .setProxy(proxy).build();
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(POOL).setConnectionManagerShared(true)
            .setDefaultRequestConfig(config);
        if (useSystemProxy) {
            builder.useSystemProperties();
        }
        return builder.build();
    }

    public static HttpGet getHttpGet(String url) {
        return new HttpGet(url);
    }

    /**
     * 合并地址路径中重复的“/”（基础地址以“/”结尾、接口路径以“/”开头时），协议及参数部分不变
     */
    public static String replaceUrl(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.indexOf('?');
        end = end < 0 ? url.length() : end;
        return url.substring(0, start) + url.substring(start, end).replaceAll("/{2,}", "/") + url.substring(end);
    }

    /**
     * post json
     *
     * @return 响应内容
     */
    public static String doPostJson(String url, HttpHost proxy, Map<String, String> headers, String json) throws IOException {
        HttpPost post = new HttpPost(replaceUrl(url));
        setHeaders(post, headers);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(getConnection(proxy, false), post);
    }

    /**
     * multipart/form-data 上传文件，文件参数名为file
     *
     * @param form 其他表单参数，可为空
     * @return 响应内容
     */
    public static String postFormData(String url, HttpHost proxy, Map<String, String> headers, InputStream file, String fileName,
                                      Map<String, Object> form, int connectMs, int readMs) throws IOException {
        HttpPost post = new HttpPost(replaceUrl(url));
        setHeaders(post, headers);
        // A request-level config replaces the client's default config as a whole rather than
        // merging with it. That is why the proxy is set again here next to the caller's timeouts.
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectMs).setSocketTimeout(readMs).setProxy(proxy).build());
        // RFC6532 mode writes header values such as the file name as UTF-8, so non-ASCII file
        // names survive.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532)
            .setCharset(StandardCharsets.UTF_8);
        builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, fileName);
        if (form != null) {
            ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
            // A null form value is sent as an empty text part, and any other value goes through
            // String.valueOf, so 12.5 is sent as "12.5".
            form.forEach((key, value) -> builder.addTextBody(key, value == null ? "" : String.valueOf(value), text));
        }
        post.setEntity(builder.build());
        return execute(getConnection(proxy, false), post);
    }

    private static void setHeaders(HttpPost post, Map<String, String> headers) {
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
    }

    private static String execute(CloseableHttpClient client, HttpPost post) throws IOException {
        try (CloseableHttpResponse response = client.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // A status other than 200 is only logged, with the URL path. The body is still read
            // and returned, so callers must judge its content themselves.
            if (statusCode != 200) {
                logger.info("http请求返回状态{}：{}", statusCode, post.getURI().getPath());
            }
            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }
}

/*
 * Mutable bean with one getter and setter per string field and a getter for the proxy; nothing
 * here validates or defaults any value, so every field starts null and callers must cope with
 * missing settings.
 */
package kd.imc.rim.common.multitenant.model;

import org.apache.http.HttpHost;

/**
 * Connection settings of the invoice-pool tenant (config group rim_fpzs_multitenant).
 */
public class MultiTenantConfig {

    /**
     * baseUrl and accountId are returned exactly as set; no format, trailing slash or emptiness
     * check is applied.
     */
    private String baseUrl;
    private String accountId;
    private String appId;
    /**
     * appId and appSecuret are stored as plain strings and handed out unchanged by their getters.
     */
    private String appSecuret;
    private String user;
    private String usertype;
    /**
     * Proxy for the calls to the tenant; null means a direct connection.
     */
    private HttpHost proxy;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecuret() {
        return appSecuret;
    }

    public void setAppSecuret(String appSecuret) {
        this.appSecuret = appSecuret;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public HttpHost getProxy() {
        return proxy;
    }
}

// Stand-in for the platform's request context: who is calling (tenant, account, user, org) and the trace id, per thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext defaults = new RequestContext();

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;
    private String traceId;

    /** The context of this thread; a thread that has none gets a copy of the default with a new trace id. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = copy(defaults);
            ctx.traceId = newTraceId();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = copy(ctx);
        CURRENT.set(copy);
        return copy;
    }

    /** Drops this thread's context (the host does so after each request and pooled task). */
    public static void clear() {
        CURRENT.remove();
    }

    /** The context every request starts from (the data file's "$context"). */
    public static void setDefault(RequestContext ctx) {
        defaults = copy(ctx);
    }

    private static RequestContext copy(RequestContext src) {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = src.tenantId;
        ctx.accountId = src.accountId;
        ctx.userId = src.userId;
        ctx.orgId = src.orgId;
        ctx.traceId = src.traceId;
        return ctx;
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}

// Stand-in for the platform's sign-in service: app tokens for registered third-party apps (entity bos_openapi_app
// {app_id, app_secret, account_id}), access tokens for a user of bos_user (by number) signed in with an app token.
// An access token then makes its user (and the user's org, if the row has one) the request context's.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

final class SignIn {

    private static final Map<String, String> APP_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, long[]> SESSIONS = new ConcurrentHashMap<>();

    private SignIn() {
    }

    /** POST {appId, appSecuret, accountId} -> {state:"success", data:{app_token}} or {state:"fail", errorMsg}. */
    static void appToken(HttpExchange ex) throws IOException {
        JSONObject req = Host.jsonBody(ex);
        String accountId = req.getString("accountId");
        boolean known = req.getString("appId") != null && req.getString("appSecuret") != null && accountId != null
                && !Store.query("bos_openapi_app", new QFilter[] { new QFilter("app_id", "=", req.getString("appId")),
                        new QFilter("app_secret", "=", req.getString("appSecuret")), new QFilter("account_id", "=", accountId) }).isEmpty();
        if (!known) {
            Host.sendJson(ex, 200, fail("appId, appSecuret or accountId wrong"));
            return;
        }
        String token = UUID.randomUUID().toString();
        APP_TOKENS.put(token, accountId);
        Host.sendJson(ex, 200, success("app_token", token));
    }

    /** POST {user, usertype, apptoken, accountId} -> {state:"success", data:{access_token}} or {state:"fail", errorMsg}. */
    static void login(HttpExchange ex) throws IOException {
        JSONObject req = Host.jsonBody(ex);
        String accountId = APP_TOKENS.get(String.valueOf(req.getString("apptoken")));
        if (accountId == null || !accountId.equals(req.getString("accountId"))) {
            Host.sendJson(ex, 200, fail("apptoken invalid"));
            return;
        }
        List<Map<String, Object>> users = req.getString("user") == null ? Collections.emptyList()
                : Store.query("bos_user", new QFilter("number", "=", req.getString("user")).toArray());
        if (users.isEmpty()) {
            Host.sendJson(ex, 200, fail("user not found: " + req.getString("user")));
            return;
        }
        Long org = Store.toLong(users.get(0).get("org"));
        String token = UUID.randomUUID().toString();
        SESSIONS.put(token, new long[] { Store.toLong(users.get(0).get("id")), org == null ? 0L : org });
        Host.sendJson(ex, 200, success("access_token", token));
    }

    /** The token a request carries: ?access_token=T, or ?kdedcba=Base64(T + "~~" + millis). */
    static String tokenOf(Map<String, String> params) {
        String token = params.get("access_token");
        String encoded = params.get("kdedcba");
        if (token == null && encoded != null) {
            try {
                String value = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
                token = value.contains("~~") ? value.substring(0, value.lastIndexOf("~~")) : value;
            } catch (IllegalArgumentException e) {
                token = encoded;
            }
        }
        return token;
    }

    /** Puts the token's user (and org) into the context; false when the token is unknown. */
    static boolean apply(String token, RequestContext ctx) {
        long[] session = SESSIONS.get(token);
        if (session == null) {
            return false;
        }
        ctx.setUserId(String.valueOf(session[0]));
        if (session[1] != 0L) {
            ctx.setOrgId(session[1]);
        }
        return true;
    }

    private static JSONObject success(String key, String token) {
        JSONObject data = new JSONObject();
        data.put(key, token);
        JSONObject json = new JSONObject();
        json.put("state", "success");
        json.put("data", data);
        return json;
    }

    private static JSONObject fail(String message) {
        JSONObject json = new JSONObject();
        json.put("state", "fail");
        json.put("errorMsg", message);
        return json;
    }
}

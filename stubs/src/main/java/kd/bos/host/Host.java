// Stand-in for the platform runtime that hosts this module: loads the data files into the Store and serves, on
// 127.0.0.1, the OpenAPI controllers, forms, schedule tasks, microservices, the sign-in and attachment routes, and
// whatever outside-server replacements register through route(path, handler).
//   java -cp <stubs + modules + libraries> kd.bos.host.Host [--port N] data1.json data2.json ...
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class Host {

    private static final Log logger = LogFactory.getLog(Host.class);

    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile int port = 8090;

    static {
        route("/kapi/v2/rim/", OpenApi::handle);
        route("/api/getAppToken.do", SignIn::appToken);
        route("/api/login.do", SignIn::login);
        route("/attachment/upload.do", Attachments::upload);
        route("/attachment/download.do", Attachments::download);
        route("/tempfile/download.do", Attachments::tempDownload);
        route("/task/run", Host::runTask);
        route("/mservice", ex -> sendJson(ex, 200, mservice(jsonBody(ex))));
        route("/data/query", Host::query);
        route("/data/save", ex -> {
            Store.load(jsonBody(ex));
            sendJson(ex, 200, JSON.parseObject("{\"ok\":true}"));
        });
        route("/form/open", ex -> sendJson(ex, 200, FormHost.open(jsonBody(ex))));
        route("/form/event", ex -> sendJson(ex, 200, FormHost.event(jsonBody(ex))));
    }

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        int p = 8090;
        List<String> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                p = Integer.parseInt(args[++i]);
            } else {
                files.add(args[i]);
            }
        }
        start(p, files.toArray(new String[0]));
        System.err.println("host listening on " + baseUrl());
    }

    /**
     * Loads the data files and serves on 127.0.0.1:port (0: a free port); answers the port. A running host stops first;
     * the calling thread, too, starts over from the new default context.
     */
    public static synchronized int start(int listenPort, String... dataFiles) throws IOException {
        stop();
        for (String file : dataFiles) {
            Store.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        }
        JSONObject ctx = Store.context();
        RequestContext defaults = new RequestContext();
        defaults.setTenantId(ctx.getString("tenantId"));
        defaults.setAccountId(ctx.getString("accountId"));
        defaults.setUserId(ctx.getString("userId"));
        defaults.setOrgId(ctx.getLongValue("orgId"));
        defaults.setTraceId(ctx.getString("traceId"));
        RequestContext.setDefault(defaults);
        RequestContext.clear();
        OpenApi.scan();
        registerReplacements();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0);
        server.createContext("/", Host::dispatch);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-" + r.hashCode());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    /** Each line of every classpath resource host-routes.properties names a class whose static register() adds its routes. */
    private static void registerReplacements() throws IOException {
        Enumeration<java.net.URL> resources = Host.class.getClassLoader().getResources("host-routes.properties");
        while (resources.hasMoreElements()) {
            try (InputStream in = resources.nextElement().openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    if (!line.isBlank() && !line.startsWith("#")) {
                        try {
                            Class.forName(line.trim()).getMethod("register").invoke(null);
                        } catch (ReflectiveOperationException e) {
                            throw new IOException("cannot register " + line, e);
                        }
                    }
                }
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Where this host serves, e.g. http://127.0.0.1:8090 (the default port until started). */
    public static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Serves a path with the handler; a path ending in "/" serves everything below it. Usable before or after start. */
    public static void route(String path, HttpHandler handler) {
        ROUTES.put(normalize(path) + (path.endsWith("/") ? "/" : ""), handler);
    }

    private static String normalize(String path) {
        String p = ('/' + path).replaceAll("/{2,}", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static HttpHandler find(String path) {
        HttpHandler handler = ROUTES.get(path);
        String best = null;
        for (String key : ROUTES.keySet()) {
            if (handler == null && key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return handler != null ? handler : best == null ? null : ROUTES.get(best);
    }

    /** Each request runs under the default context with a new trace id; a valid access token sets its user. */
    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = normalize(ex.getRequestURI().getRawPath());
            HttpHandler handler = find(path);
            if (handler == null) {
                sendJson(ex, 404, error("no route " + path));
                return;
            }
            RequestContext.clear();
            String token = SignIn.tokenOf(params(ex));
            if (token != null && !SignIn.apply(token, RequestContext.get())) {
                sendJson(ex, 401, error("access_token invalid"));
                return;
            }
            handler.handle(ex);
        } catch (Throwable t) {
            logger.error("request failed: " + ex.getRequestURI(), t);
            try {
                sendJson(ex, 500, error(String.valueOf(t)));
            } catch (IOException | RuntimeException e) {
                // the answer had already begun
            }
        } finally {
            RequestContext.clear();
            ex.close();
        }
    }

    private static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        json.put("error", message);
        return json;
    }

    private static void runTask(HttpExchange ex) throws IOException {
        JSONObject req = jsonBody(ex);
        JSONObject params = req.getJSONObject("params") == null ? new JSONObject() : req.getJSONObject("params");
        try {
            ((AbstractTask) Class.forName(req.getString("task")).getDeclaredConstructor().newInstance())
                    .execute(RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw unchecked(e);
        }
        sendJson(ex, 200, JSON.parseObject("{\"ok\":true}"));
    }

    private static Object mservice(JSONObject req) {
        JSONArray args = req.getJSONArray("args");
        return DispatchServiceHelper.invokeBizService(req.getString("app"), req.getString("cloud"), req.getString("service"),
                req.getString("method"), args == null ? new Object[0] : args.toArray());
    }

    private static void query(HttpExchange ex) throws IOException {
        JSONObject req = jsonBody(ex);
        List<QFilter> filters = new ArrayList<>();
        JSONArray triples = req.getJSONArray("filter");
        for (int i = 0; triples != null && i < triples.size(); i++) {
            JSONArray f = triples.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.size() > 2 ? f.get(2) : null));
        }
        sendJson(ex, 200, Store.query(req.getString("entity"), filters.toArray(new QFilter[0])));
    }

    static RuntimeException unchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new IllegalStateException(t);
    }

    // ---- helpers for route handlers (the outside-server replacements use them too) ----

    public static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    /** A JSON text as the platform hands it over: objects JSONObject, arrays JSONArray, integers Long, decimals BigDecimal. */
    public static Object decode(String text) {
        return longs(JSON.parse(text, Feature.UseBigDecimal));
    }

    public static JSONObject jsonBody(HttpExchange ex) throws IOException {
        String text = new String(body(ex), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JSONObject() : (JSONObject) decode(text);
    }

    private static Object longs(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONObject) {
            ((JSONObject) value).entrySet().forEach(e -> e.setValue(longs(e.getValue())));
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, longs(array.get(i)));
            }
        }
        return value;
    }

    /** The query string's parameters, decoded (a value that is not URL-encoded is taken as it is). */
    public static Map<String, String> params(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // kept as sent
                }
                params.put(key, value);
            }
        }
        return params;
    }

    /** The parts of a multipart/form-data body by field name, each {file name (null for a plain field), content}. */
    public static Map<String, Object[]> multipart(HttpExchange ex) throws IOException {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        Matcher boundary = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (boundary.find()) {
            String body = new String(body(ex), StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                Matcher name = NAME.matcher(head);
                if (name.find()) {
                    Matcher file = FILENAME.matcher(head);
                    byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2))
                            .getBytes(StandardCharsets.ISO_8859_1);
                    parts.put(name.group(1), new Object[] { file.find() ? file.group(1) : null, content });
                }
            }
        }
        return parts;
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    public static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        String text = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        send(ex, status, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }
}

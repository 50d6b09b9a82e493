// Stand-in for the platform's OpenAPI gateway: finds the classes under kd/imc annotated @ApiController on the class
// path (folders and jars) and serves each @ApiPostMapping method at /kapi/v2/rim/<@ApiMapping>/<@ApiPostMapping>.
// The JSON body becomes the method's parameter (objects JSONObject, arrays JSONArray, integers Long, decimals
// BigDecimal); the returned object is answered as JSON.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

final class OpenApi {

    private static final Log logger = LogFactory.getLog(OpenApi.class);

    private static final String PREFIX = "/kapi/v2/rim/";
    private static final byte[] MARK = "Lkd/bos/openapi/common/custom/annotation/ApiController;".getBytes(StandardCharsets.UTF_8);

    private static final Map<String, Method> APIS = new TreeMap<>();

    private OpenApi() {
    }

    static synchronized void scan() throws IOException {
        APIS.clear();
        ClassLoader loader = OpenApi.class.getClassLoader();
        Set<String> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            roots.add(Paths.get(entry).toAbsolutePath().toString());
        }
        for (URL url : Collections.list(loader.getResources("kd/imc"))) {
            if ("jar".equals(url.getProtocol())) {
                roots.add(new File(((JarURLConnection) url.openConnection()).getJarFileURL().getPath()).getAbsolutePath());
            } else if ("file".equals(url.getProtocol())) {
                roots.add(new File(url.getPath()).getParentFile().getParentFile().getAbsolutePath());
            }
        }
        for (String root : roots) {
            File file = new File(root);
            if (file.isDirectory() && new File(file, "kd/imc").isDirectory()) {
                Path base = file.toPath();
                try (Stream<Path> walk = Files.walk(base.resolve("kd/imc"))) {
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        if (p.toString().endsWith(".class")) {
                            consider(base.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p), loader);
                        }
                    }
                }
            } else if (file.isFile() && root.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (entry.getName().startsWith("kd/imc/") && entry.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                consider(entry.getName(), in.readAllBytes(), loader);
                            }
                        }
                    }
                }
            }
        }
        logger.info("OpenAPI routes: {}", APIS.keySet());
    }

    private static void consider(String resource, byte[] bytes, ClassLoader loader) {
        if (indexOf(bytes, MARK) < 0) {
            return;
        }
        String name = resource.substring(0, resource.length() - ".class".length()).replace('/', '.');
        try {
            Class<?> type = Class.forName(name, false, loader);
            ApiMapping mapping = type.getAnnotation(ApiMapping.class);
            if (type.getAnnotation(ApiController.class) == null || mapping == null) {
                return;
            }
            for (Method method : type.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null) {
                    APIS.put((PREFIX + mapping.value() + '/' + post.value()).replaceAll("/{2,}", "/").replaceAll("/$", ""), method);
                }
            }
        } catch (Throwable t) {
            logger.info("OpenAPI class not loaded: " + name, t);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").replaceAll("/$", "");
        Method method;
        synchronized (OpenApi.class) {
            method = APIS.get(path);
        }
        if (method == null) {
            JSONObject json = new JSONObject();
            json.put("error", "no OpenAPI at " + path);
            Host.sendJson(ex, 404, json);
            return;
        }
        Object[] args = new Object[method.getParameterCount()];
        if (args.length > 0) {
            String text = new String(Host.body(ex), StandardCharsets.UTF_8);
            Object body = text.trim().isEmpty() ? new JSONObject() : Host.decode(text);
            Class<?> type = method.getParameterTypes()[0];
            args[0] = type.isInstance(body) ? body
                    : body instanceof JSONObject ? ((JSONObject) body).toJavaObject(type)
                    : TypeUtils.cast(body, type, ParserConfig.getGlobalInstance());
        }
        Object result;
        try {
            result = method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            throw Host.unchecked(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw Host.unchecked(e);
        }
        Host.sendJson(ex, 200, result);
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

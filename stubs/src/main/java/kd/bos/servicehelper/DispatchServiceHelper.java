// Stand-in for the platform's microservice dispatcher: "app.cloud.service" is looked up in every classpath resource
// mservice.properties (lines app.cloud.Service=fully.qualified.Class); the class is created and the public method of
// that name taking the arguments is called.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        String key = appId + '.' + cloudId + '.' + serviceName;
        String className = lookup(key);
        if (className == null) {
            throw new KDException(new ErrorCode("bos.mservice.notfound", "microservice not registered: " + key));
        }
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(className.trim(), true, loader());
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length
                        && ClassUtils.isAssignable(ClassUtils.toClass(params), method.getParameterTypes(), true)) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDException(new ErrorCode("bos.mservice.nomethod", "no method " + methodName + " on " + key));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDException(new ErrorCode("bos.mservice.error", String.valueOf(cause)));
        } catch (ReflectiveOperationException e) {
            throw new KDException(new ErrorCode("bos.mservice.error", e.toString()));
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : DispatchServiceHelper.class.getClassLoader();
    }

    private static String lookup(String key) {
        try {
            Enumeration<URL> resources = loader().getResources("mservice.properties");
            while (resources.hasMoreElements()) {
                Properties props = new Properties();
                try (InputStream in = resources.nextElement().openStream()) {
                    props.load(in);
                }
                String className = props.getProperty(key);
                if (className != null) {
                    return className;
                }
            }
        } catch (IOException e) {
            throw new KDException(new ErrorCode("bos.mservice.error", e.toString()));
        }
        return null;
    }
}

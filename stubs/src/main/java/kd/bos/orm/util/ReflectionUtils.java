// Stand-in for the platform's ReflectionUtils (kd.bos.orm.util), for running this module outside the platform.
package kd.bos.orm.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

    public static void makeAccessible(Method method) {
        method.setAccessible(true);
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}

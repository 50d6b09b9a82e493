// Stand-in for the platform's sign-in module string helpers.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

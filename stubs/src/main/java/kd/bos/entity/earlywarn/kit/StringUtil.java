// Stand-in for the platform's early-warning kit string helper.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

// Stand-in for the platform's ObjectUtils, for running this module outside the platform.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

    /** Null, an empty text, an empty array, collection or map. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
                || o.getClass().isArray() && Array.getLength(o) == 0
                || o instanceof Collection && ((Collection<?>) o).isEmpty()
                || o instanceof Map && ((Map<?, ?>) o).isEmpty();
    }
}

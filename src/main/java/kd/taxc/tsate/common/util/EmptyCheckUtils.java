/*
 * Null-or-empty checks on any object, with isNotEmpty as the exact negation of isEmpty.
 */
package kd.taxc.tsate.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空字符串、空集合、空Map为空
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Only zero length counts as empty; a single space has length 1 and is not empty.
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Every other type, arrays included, is treated as not empty.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}

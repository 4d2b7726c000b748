// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: collection checks.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

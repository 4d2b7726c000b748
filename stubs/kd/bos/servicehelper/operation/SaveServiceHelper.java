// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: saves data objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

public class SaveServiceHelper {

    /**
     * @return the saved objects (a DynamicObject[]), new ones with their new ids
     */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        MemoryStore.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}

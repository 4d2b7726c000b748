// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: copies a data object.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    /**
     * A copy whose own values and entry rows are copied; referenced objects are shared.
     */
    public Object clone(Object source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObject copy = new DynamicObject(from.getDataEntityType());
        for (String field : from.getDataEntityType().getFieldNames()) {
            copy.set(field, from.get(field));
        }
        for (Map.Entry<String, ?> entry : from.getDataEntityType().getEntries().entrySet()) {
            DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
            for (DynamicObject row : from.getDynamicObjectCollection(entry.getKey())) {
                rows.add((DynamicObject) clone(row));
            }
        }
        if (clearPrimaryKey) {
            copy.set("id", null);
        }
        return copy;
    }
}

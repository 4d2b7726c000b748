// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: a data object of an entity, an entry row or a query row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datastore.MemoryStore;

/**
 * Property names ignore case; a dotted name walks through referenced objects. A name that the type does not have is
 * refused, as the platform does.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // a reference set by its id
        return "id".equals(rest) && !(head instanceof DynamicObjectCollection) ? head : null;
    }

    /**
     * A reference field takes a DynamicObject, or an id (Long or numeric String) kept as its id.
     */
    public void set(String name, Object value) {
        String key = key(name);
        if (type.getRefEntity(key) != null && !(value instanceof DynamicObject)) {
            value = MemoryStore.toId(value);
        }
        values.put(key, value);
    }

    /**
     * The key of a property of the type: id, a field or entry collection, or a dotted walk through a reference.
     */
    private String key(String name) {
        String key = name.toLowerCase();
        int dot = key.indexOf('.');
        if (values.containsKey(key) || "id".equals(key) || dot > 0 && type.getRefEntity(key.substring(0, dot)) != null) {
            return key;
        }
        for (String field : type.getFields()) {
            if (field.equalsIgnoreCase(key)) {
                return key;
            }
        }
        throw new KDBizException("property " + name + " not found in entity " + type.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}

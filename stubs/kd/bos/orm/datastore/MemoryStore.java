// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the in-memory database behind the data service helpers.
package kd.bos.orm.datastore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Each entity is a table of records by id. A record holds its fields, a reference as the referenced id, and each entry
 * collection as a list of row records. Preset data of an entity (class path data/&lt;entity&gt;.json, an array of
 * records) is put in when the entity is first used after a clear.
 */
public final class MemoryStore {

    /**
     * Data lives only in this static map, shared by all callers in the process and gone after
     * clear() or process exit, unlike the platform's data service helpers, which persist to the
     * database.
     */
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    private MemoryStore() {
    }

    /**
     * Drops all saved data.
     */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /**
     * An id as stored: numbers as Long, a numeric String as Long, blank as null, other Strings as they are.
     */
    public static Object toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
        }
        return value;
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        Map<Object, Map<String, Object>> table = TABLES.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entity, table);
            loadPresetData(entity, table);
        }
        return table;
    }

    private static void loadPresetData(String entity, Map<Object, Map<String, Object>> table) {
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in == null) {
                return;
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray records = JSON.parseArray(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            for (int i = 0; i < records.size(); i++) {
                Map<String, Object> record = new HashMap<>();
                for (Map.Entry<String, Object> kv : records.getJSONObject(i).entrySet()) {
                    String field = kv.getKey().toLowerCase();
                    boolean isId = "id".equals(field) || type.getRefEntity(field) != null;
                    record.put(field, isId ? toId(kv.getValue()) : kv.getValue());
                }
                table.put(record.get("id"), record);
            }
        } catch (IOException e) {
            throw new KDBizException("preset data unreadable: " + entity);
        }
    }

    // region save

    /**
     * Saves the object: a new object and new entry rows get a new Long id, an id set by the caller is kept.
     */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Map<String, Object> record = toRecord(obj, EntityMetadataCache.getDataEntityType(entity));
        table(entity).put(record.get("id"), record);
    }

    private static Map<String, Object> toRecord(DynamicObject obj, DynamicObjectType type) {
        Object id = toId(obj.getPkValue());
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = NEXT_ID.incrementAndGet();
        }
        obj.set("id", id);
        Map<String, Object> record = new HashMap<>();
        record.put("id", id);
        for (String field : type.getFields()) {
            Object value = obj.get(field);
            if (value instanceof DynamicObject) {
                value = toId(((DynamicObject) value).getPkValue());
            } else if (type.getRefEntity(field) != null) {
                value = toId(value);
            }
            record.put(field, value);
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            DynamicObjectCollection collection = obj.getDynamicObjectCollection(entry.getKey());
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject row = collection.get(i);
                if (row.get("seq") == null) {
                    row.set("seq", i + 1);
                }
                rows.add(toRecord(row, entry.getValue()));
            }
            record.put(entry.getKey(), rows);
        }
        return record;
    }
    // endregion

    // region load

    /**
     * Whole objects matching the filters: references resolved to the referenced objects (null where none is saved),
     * entries as rows. An object matches when any combination of its entry rows matches.
     */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> conditions = conditions(filters);
        Set<String> entries = namedEntries(type, Collections.emptyList(), conditions);
        List<DynamicObject> result = new ArrayList<>();
        Map<String, DynamicObject> loaded = new HashMap<>();
        for (Map<String, Object> record : table(entity).values()) {
            for (Map<String, Map<String, Object>> binding : bindings(record, entries)) {
                if (matches(type, record, binding, conditions)) {
                    result.add(toObject(type, record, loaded));
                    break;
                }
            }
        }
        return result;
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        Map<String, Object> record = table(entity).get(toId(id));
        return record == null ? null : toObject(EntityMetadataCache.getDataEntityType(entity), record, new HashMap<>());
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> record, Map<String, DynamicObject> loaded) {
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", record.get("id"));
        loaded.put(type.getName() + "#" + record.get("id"), obj);
        for (String field : type.getFields()) {
            String refEntity = type.getRefEntity(field);
            Object value = record.get(field);
            if (refEntity != null && value != null) {
                String key = refEntity + "#" + value;
                DynamicObject ref = loaded.get(key);
                if (ref == null) {
                    Map<String, Object> refRecord = table(refEntity).get(value);
                    ref = refRecord == null ? null : toObject(EntityMetadataCache.getDataEntityType(refEntity), refRecord, loaded);
                }
                obj.set(field, ref);
            } else {
                obj.set(field, value);
            }
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
            for (Map<String, Object> row : rowsOf(record, entry.getKey())) {
                rows.add(toObject(entry.getValue(), row, loaded));
            }
        }
        return obj;
    }
    // endregion

    // region query

    /**
     * Flat rows holding exactly the selected keys as written (a reference gives its id), one row per row of each entry
     * collection that the fields or filters name; orderBy is "field [asc|desc], ...".
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> keys = new ArrayList<>();
        for (String key : fields.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, keys, null, null);
        List<QFilter> conditions = conditions(filters);
        Set<String> entries = namedEntries(type, keys, conditions);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Map<String, Object> record : table(entity).values()) {
            for (Map<String, Map<String, Object>> binding : bindings(record, entries)) {
                if (matches(type, record, binding, conditions)) {
                    DynamicObject row = rows.addNew();
                    for (String key : keys) {
                        row.set(key, value(type, record, binding, key));
                    }
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        return rows;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compareNullsFirst(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }
    // endregion

    // region filters

    private static List<QFilter> conditions(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    private static Set<String> namedEntries(DynamicObjectType type, List<String> keys, List<QFilter> conditions) {
        List<String> paths = new ArrayList<>(keys);
        for (QFilter filter : conditions) {
            collectProperties(filter, paths);
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String head = path.toLowerCase().split("\\.")[0];
            if (type.getEntryType(head) != null) {
                entries.add(head);
            }
        }
        return entries;
    }

    private static void collectProperties(QFilter filter, List<String> paths) {
        paths.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            collectProperties(nest.getFilter(), paths);
        }
    }

    /**
     * Every combination of one row from each named entry (no row: the entry is bound to nothing).
     */
    private static List<Map<String, Map<String, Object>>> bindings(Map<String, Object> record, Set<String> entries) {
        List<Map<String, Map<String, Object>>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, Object>> rows = rowsOf(record, entry);
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> binding : result) {
                for (Map<String, Object> row : rows.isEmpty() ? Collections.<Map<String, Object>>singletonList(null) : rows) {
                    Map<String, Map<String, Object>> more = new HashMap<>(binding);
                    more.put(entry, row);
                    next.add(more);
                }
            }
            result = next;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rowsOf(Map<String, Object> record, String entry) {
        Object rows = record.get(entry);
        return rows == null ? Collections.emptyList() : (List<Map<String, Object>>) rows;
    }

    private static boolean matches(DynamicObjectType type, Map<String, Object> record, Map<String, Map<String, Object>> binding,
                                   List<QFilter> conditions) {
        for (QFilter filter : conditions) {
            if (!matches(type, record, binding, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(DynamicObjectType type, Map<String, Object> record, Map<String, Map<String, Object>> binding,
                                   QFilter filter) {
        boolean result = test(value(type, record, binding, filter.getProperty()), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            result = nest.isAnd() ? result && matches(type, record, binding, nest.getFilter())
                    : result || matches(type, record, binding, nest.getFilter());
        }
        return result;
    }

    /**
     * The value of a path in a record: an entry name gives its bound row, a reference its id (0 when empty) or, with
     * more names after it, the referenced record's value.
     */
    private static Object value(DynamicObjectType type, Map<String, Object> record, Map<String, Map<String, Object>> binding,
                                String path) {
        String[] parts = path.trim().toLowerCase().split("\\.", 2);
        String head = parts[0];
        String rest = parts.length > 1 ? parts[1] : null;
        DynamicObjectType entryType = type.getEntryType(head);
        if (entryType != null) {
            Map<String, Object> row = binding == null ? null : binding.get(head);
            if (row == null) {
                return null;
            }
            return value(entryType, row, null, rest == null ? "id" : rest);
        }
        String refEntity = type.getRefEntity(head);
        if (refEntity != null) {
            Object id = record.get(head);
            if (rest == null || "id".equals(rest)) {
                return id == null ? 0L : id;
            }
            Map<String, Object> refRecord = id == null ? null : table(refEntity).get(id);
            return refRecord == null ? null : value(EntityMetadataCache.getDataEntityType(refEntity), refRecord, null, rest);
        }
        if (rest != null) {
            return null;
        }
        if (!record.containsKey(head) && head.matches("\\d+")) {
            // a literal such as the "1" of 1 = 1
            return Long.valueOf(head);
        }
        return record.get(head);
    }

    private static boolean test(Object left, String cp, Object right) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            default:
                // Any other compare throws here, including like and is null, which the platform's
                // QFilter accepts.
                throw new KDBizException("unsupported filter compare: " + cp);
        }
    }

    private static boolean in(Object left, Object values) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values) : Collections.singletonList(values);
        for (Object value : list) {
            if (same(left, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /**
     * Numbers by value across Long, Integer and numeric Strings; Dates by time; others by their text.
     */
    private static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }
    // endregion
}

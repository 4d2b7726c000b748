// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the metadata of an entity, an entry or a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final List<String> fields;
    private final Map<String, String> refs;
    private final Map<String, DynamicObjectType> entries;

    public DynamicObjectType(String name, List<String> fields, Map<String, String> refs, Map<String, DynamicObjectType> entries) {
        this.name = name;
        this.fields = fields;
        this.refs = refs == null ? Collections.emptyMap() : refs;
        this.entries = entries == null ? new LinkedHashMap<>() : entries;
    }

    public String getName() {
        return name;
    }

    /**
     * id, then the declared fields (reference fields included, entry collections not)
     */
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<>(fields.size() + 1);
        names.add("id");
        names.addAll(fields);
        return names;
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * the entity a reference field points to, null for other fields
     */
    public String getRefEntity(String field) {
        return refs.get(field);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entries.get(entry);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}

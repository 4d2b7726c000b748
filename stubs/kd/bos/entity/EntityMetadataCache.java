// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: reads entity metadata from the class path (metadata/<entity>.json).
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

/**
 * File form: {"fields":[...], "refs":{"field":"entity"}, "entries":{"name":{"fields":[...],"refs":{...}}}}.
 * Entry rows carry id and seq besides their fields.
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            type = buildType(entity, readMetadata(entity), false);
            TYPES.put(entity, type);
        }
        return type;
    }

    private static JSONObject readMetadata(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new KDBizException("entity metadata not found: " + entity);
            }
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("entity metadata unreadable: " + entity);
        }
    }

    private static DynamicObjectType buildType(String name, JSONObject json, boolean entry) {
        List<String> fields = new ArrayList<>();
        if (entry) {
            fields.add("seq");
        }
        fields.addAll(json.getJSONArray("fields").toJavaList(String.class));
        Map<String, String> refs = new HashMap<>();
        JSONObject refJson = json.getJSONObject("refs");
        if (refJson != null) {
            refJson.forEach((field, target) -> refs.put(field, (String) target));
        }
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String entryName : entryJson.keySet()) {
                entries.put(entryName, buildType(entryName, entryJson.getJSONObject(entryName), true));
            }
        }
        return new DynamicObjectType(name, fields, refs, entries);
    }
}

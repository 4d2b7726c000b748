/*
 * Two helpers, one over entity metadata and one over dotted field names.
 */
package kd.taxc.tsate.common.metadata;

import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据工具
 */
public class MetadataUtil {

    /**
     * 实体的全部字段，逗号分隔
     */
    public static String getAllFieldString(String entity) {
        // Field names come from the entity type held by EntityMetadataCache.
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getFieldNames());
    }

    /**
     * 去掉分录前缀：checklist.skssqq -> skssqq
     */
    public static String slipNumber(String number) {
        // Keeps the text after the last dot, so "a.b.c" gives "c"; a name without a dot is
        // returned whole.
        return number.substring(number.lastIndexOf('.') + 1);
    }
}

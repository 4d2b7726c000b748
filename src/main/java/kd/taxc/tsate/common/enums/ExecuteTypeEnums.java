/*
 * Names each task type by its code, its preset id and its handler key.
 */
package kd.taxc.tsate.common.enums;

/**
 * 任务类型：executeType为任务类型（tsate_tasktype）编码，id为其预置数据id，key为下发任务的处理键
 */
public enum ExecuteTypeEnums {
    ZLSB("ZLSB", 2001L, "zlsb"),
    ZLJK("ZLJK", 2002L, "zljk"),
    SBZF("SBZF", 2003L, "sbzf"),
    SBQC("SBQC", 2004L, "sbqc"),
    JKPZFX("JKPZFX", 2005L, "jkpzfx"),
    SBBFILE("SBBFILE", 2006L, "sbbfile");

    private final String executeType;
    private final Long id;
    private final String key;

    ExecuteTypeEnums(String executeType, Long id, String key) {
        this.executeType = executeType;
        this.id = id;
        this.key = key;
    }

    public String getExecuteType() {
        return executeType;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Linear scan on id; Long.equals compares values, so an id that is null or not listed returns
     * null.
     */
    public static ExecuteTypeEnums valuesOfId(Long id) {
        for (ExecuteTypeEnums type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}

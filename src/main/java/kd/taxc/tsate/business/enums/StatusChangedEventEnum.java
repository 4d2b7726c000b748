/*
 * Maps each common field of a declaration main record, given as the path it is read by, to the key
 * it takes in a status-change event.
 */
package kd.taxc.tsate.business.enums;

/**
 * @description 状态变化事件的公共字段：申报主表字段 -> 事件字段
 */
public enum StatusChangedEventEnum {
    ID("id", "sbbId"),
    /**
     * A dotted path, so the org's id is read rather than the org object.
     */
    ORG("org.id", "orgId"),
    DECLARE_TYPE("type", "declareType"),
    SKSSQQ("skssqq", "skssqq"),
    SKSSQZ("skssqz", "skssqz");

    private final String mainDataField;
    private final String eventField;

    StatusChangedEventEnum(String mainDataField, String eventField) {
        this.mainDataField = mainDataField;
        this.eventField = eventField;
    }

    public String getMainDataField() {
        return mainDataField;
    }

    public String getEventField() {
        return eventField;
    }
}

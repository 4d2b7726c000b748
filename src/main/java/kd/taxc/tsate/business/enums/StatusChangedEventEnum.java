package kd.taxc.tsate.business.enums;

/**
 * @description 状态变化事件的公共字段：申报主表字段 -> 事件字段
 */
public enum StatusChangedEventEnum {
    ID("id", "sbbId"),
    ORG("org.id", "orgId"),
    DECLARE_TYPE("type", "declareType"),
    SKSSQQ("skssqq", "skssqq"),
    SKSSQZ("skssqz", "skssqz");

    private final String mainDataFiled;
    private final String eventField;

    StatusChangedEventEnum(String mainDataFiled, String eventField) {
        this.mainDataFiled = mainDataFiled;
        this.eventField = eventField;
    }

    public String getMainDataFiled() {
        return mainDataFiled;
    }

    public String getEventField() {
        return eventField;
    }
}

/*
 * Maps the three execution record states to the stored codes "1" to "3".
 */
package kd.taxc.tsate.common.enums;

/**
 * 执行记录状态
 */
public enum ExecuteStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    ExecuteStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

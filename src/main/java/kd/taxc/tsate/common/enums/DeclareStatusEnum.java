/*
 * Maps each declaration status to the code text stored in declarestatus, such as the "editing"
 * saved by the example.
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报表申报状态
 */
public enum DeclareStatusEnum {
    EDITING("editing"),
    DECLARED("declared"),
    DECLAREFAILED("declarefailed");

    private final String code;

    DeclareStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

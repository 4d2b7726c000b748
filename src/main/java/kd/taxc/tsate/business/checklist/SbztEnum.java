/*
 * Declaration status with two states, codes 0 and 1, each with a localized name.
 */
package kd.taxc.tsate.business.checklist;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 申报状态
 *
 */
public enum SbztEnum {

    NONEDECLARE(new MultiLangEnumBridge("未申报", "SbztEnum_0", "taxc-tsate-business"), "0"),
    DECLARED(new MultiLangEnumBridge("已申报", "SbztEnum_1", "taxc-tsate-business"), "1");

    private MultiLangEnumBridge name;
    private String code;

    private SbztEnum(MultiLangEnumBridge name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }


    /**
     * Returns the constant whose code equals the argument, so "1" gives DECLARED; any other value,
     * including null, gives null.
     */
    public static SbztEnum valueOfCode(String code) {
        for (SbztEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }

        return null;
    }
}

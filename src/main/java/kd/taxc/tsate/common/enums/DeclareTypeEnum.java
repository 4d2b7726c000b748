/*
 * Pairs each declaration template type with a localized name and its code.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 申报类型，code为申报模板类型编码
 */
public enum DeclareTypeEnum {
    /**
     * The bridge's first argument is the fallback text, and the resource id and project go to
     * ResManager when getName is called.
     */
    CCXWS(new MultiLangEnumBridge("财产和行为税", "DeclareTypeEnum_0", "taxc-tsate-business"), "ccxws"),
    YHS(new MultiLangEnumBridge("印花税", "DeclareTypeEnum_1", "taxc-tsate-business"), "yhs"),
    FCSCZTDSYS(new MultiLangEnumBridge("房产税城镇土地使用税", "DeclareTypeEnum_2", "taxc-tsate-business"), "fcscztdsys"),
    QTSF_TYSBB(new MultiLangEnumBridge("通用申报表", "DeclareTypeEnum_3", "taxc-tsate-business"), "qtsf_tysbb"),
    QTSF_FSSTYSBB(new MultiLangEnumBridge("非税收入通用申报表", "DeclareTypeEnum_4", "taxc-tsate-business"), "qtsf_fsstysbb");

    private final MultiLangEnumBridge name;
    private final String code;

    DeclareTypeEnum(MultiLangEnumBridge name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        // Loads the text again on each call.
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public static DeclareTypeEnum valueOfCode(String code) {
        for (DeclareTypeEnum type : values()) {
            // Matches on the code only, so an unknown or null code returns null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}

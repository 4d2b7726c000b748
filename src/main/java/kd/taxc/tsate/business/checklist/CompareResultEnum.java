/*
 * Comparison result states, each with a localized display name and a fixed string code from 0 to
 * 5.
 */
package kd.taxc.tsate.business.checklist;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 比对结果
 *
 */
public enum CompareResultEnum {
    NONE(new MultiLangEnumBridge("未比对", "CompareResultEnum_0", "taxc-tsate-business"), "0"),
    COMPARING(new MultiLangEnumBridge("比对中", "CompareResultEnum_1", "taxc-tsate-business"), "1"),
    NO_DIFF(new MultiLangEnumBridge("无差异", "CompareResultEnum_2", "taxc-tsate-business"), "2"),
    DIFF(new MultiLangEnumBridge("有差异", "CompareResultEnum_3", "taxc-tsate-business"), "3"),
    NONE_COMPARE_DATA(new MultiLangEnumBridge("无比对数据", "CompareResultEnum_4", "taxc-tsate-business"), "4"),
    FAIL(new MultiLangEnumBridge("比对失败", "CompareResultEnum_5", "taxc-tsate-business"), "5");

    private MultiLangEnumBridge name;
    private String code;

    private CompareResultEnum(MultiLangEnumBridge name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        // Loads the localized text on every call, so the name follows the current language.
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Changing the code alters the shared enum constant for every caller in the application.
     */
    public void setCode(String code) {
        this.code = code;
    }
}

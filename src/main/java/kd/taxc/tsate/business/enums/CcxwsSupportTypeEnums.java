/*
 * Maps a tax type count to a localized, comma-separated label of supported taxes, and turns the
 * label for a given count into a set of tax names. COMMON (-1) and Single (1) share the same label
 * key, so both counts give the same set.
 */
package kd.taxc.tsate.business.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

public enum CcxwsSupportTypeEnums {
    COMMON(-1, new MultiLangEnumBridge("房产税,城镇土地使用税,印花税,环境保护税","CcxwsSupportTypeEnums_0","taxc-tsate-business")),
    Single(1, new MultiLangEnumBridge("房产税,城镇土地使用税,印花税,环境保护税","CcxwsSupportTypeEnums_0","taxc-tsate-business")),
    TWO(2, new MultiLangEnumBridge("房产税,城镇土地使用税","CcxwsSupportTypeEnums_1","taxc-tsate-business"));

    private final Integer taxTypeSize;
    private final MultiLangEnumBridge supportTypes;

    public Integer getTaxTypeSize() {
        return taxTypeSize;
    }

    public String getSupportTypes() {
        return supportTypes.loadKDString();
    }

    CcxwsSupportTypeEnums(Integer taxTypeSize, MultiLangEnumBridge supportTypes) {
        this.taxTypeSize = taxTypeSize;
        this.supportTypes = supportTypes;
    }


    /**
     * Returns the names from the first constant whose taxTypeSize equals size, split on commas
     * without trimming. With the default TWO label, size 2 gives two names. A size that matches no
     * constant, including null, gives an empty set.
     */
    public static Set<String> getSupportTaxTypeBySize(Integer size) {
        Set<String> typeSet = new HashSet<>(4);
        for (CcxwsSupportTypeEnums typeEnums : CcxwsSupportTypeEnums.values()) {
            if (typeEnums.getTaxTypeSize().equals(size)) {
                String[]  types =typeEnums.getSupportTypes().split(",");
                Collections.addAll(typeSet, types);
                return typeSet;
            }
        }
        return typeSet;
    }
}

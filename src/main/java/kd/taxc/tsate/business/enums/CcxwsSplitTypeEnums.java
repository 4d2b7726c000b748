/*
 * Pairs each split tax group with a localized display label, which can name several taxes
 * separated by commas, and a tax type number; getTaxTypes loads the label text again on every
 * call.
 */
package kd.taxc.tsate.business.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

public enum CcxwsSplitTypeEnums {
    CZFZTDS(new MultiLangEnumBridge("房产税,城镇土地使用税", "CcxwsSplitTypeEnums_0", "taxc-tsate-business"),  "fcjtdsys"),

    YHS(new MultiLangEnumBridge("印花税","CcxwsSplitTypeEnums_1","taxc-tsate-business"),  "yhs");

    private MultiLangEnumBridge taxTypes;

    private String taxTypeNumber;




    CcxwsSplitTypeEnums(MultiLangEnumBridge taxTypes, String taxTypeNumber) {

        this.taxTypes = taxTypes;
        this.taxTypeNumber = taxTypeNumber;
    }


    public String getTaxTypes() {
        return taxTypes.loadKDString();
    }


    public String getTaxTypeNumber() {
        return taxTypeNumber;
    }
}

/*
 * Pairs each tax with a localized name, an id and a code; lookup is by name.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 税种：id为税种（bastax_taxitem）id
 */
public enum TaxEnum {
    YHS(new MultiLangEnumBridge("印花税", "TaxEnum_0", "taxc-tsate-business"), 3001L, "yhs"),
    FCS(new MultiLangEnumBridge("房产税", "TaxEnum_1", "taxc-tsate-business"), 3002L, "fcs"),
    CZTDSYS(new MultiLangEnumBridge("城镇土地使用税", "TaxEnum_2", "taxc-tsate-business"), 3003L, "cztdsys"),
    HBS(new MultiLangEnumBridge("环境保护税", "TaxEnum_3", "taxc-tsate-business"), 3004L, "hbs");

    private final MultiLangEnumBridge name;
    private final Long id;
    private final String code;

    TaxEnum(MultiLangEnumBridge name, Long id, String code) {
        this.name = name;
        this.id = id;
        this.code = code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares against getName(), the text ResManager loads at call time, so the argument must
     * equal that loaded text; no match returns null.
     */
    public static TaxEnum valueOfName(String name) {
        for (TaxEnum tax : values()) {
            if (tax.getName().equals(name)) {
                return tax;
            }
        }
        return null;
    }
}

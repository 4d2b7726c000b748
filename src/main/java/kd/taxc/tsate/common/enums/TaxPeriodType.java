/*
 * Codes of the period types that DateUtils.getTaxLimit3 returns for a period's start and end
 * dates.
 */
package kd.taxc.tsate.common.enums;

/**
 * 税期类型
 */
public enum TaxPeriodType {
    MONTH("month"),
    SEASON("season"),
    HALFYEAR("halfyear"),
    YEAR("year"),
    SINGLE("single");

    private final String code;

    TaxPeriodType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

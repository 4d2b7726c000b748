/*
 * Lists the declare channels with a code and an id each; two linear lookups map either value back
 * to a constant.
 */
package kd.taxc.tsate.common.constant;

/**
 * 申报渠道（云平台）：code为渠道基础资料（tsate_declarechannel）编码，id为其预置数据id
 */
public enum SupplierEnum {
    YZF("1", 1001L),
    SZYH("2", 1002L),
    ZWY("3", 1003L),
    GXSJ("4", 1004L),
    CLOUDCC("5", 1005L),
    GZDZSJ("6", 1006L),
    HBDZSJ("7", 1007L),
    QXY("8", 1008L);

    private final String code;
    private final Long id;

    SupplierEnum(String code, Long id) {
        this.code = code;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum supplier : values()) {
            // Comparison runs on the constant's own code, so a null argument matches nothing and
            // yields null, as does an unknown code.
            if (supplier.code.equals(code)) {
                return supplier;
            }
        }
        return null;
    }

    public static SupplierEnum valueOfId(Long id) {
        for (SupplierEnum supplier : values()) {
            // Long.equals compares values, so an id that is null or not listed returns null.
            if (supplier.id.equals(id)) {
                return supplier;
            }
        }
        return null;
    }
}

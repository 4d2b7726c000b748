/*
 * Declaration result states that are identified only by their localized names; there is no code
 * field, so lookup goes through the display text.
 */
package kd.taxc.tsate.business.checklist;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/***
 * 申报结果
 *
 */
public enum SbjgEnum {

    WSBWDR(new MultiLangEnumBridge("未申报未导入", "SbjgEnum_0", "taxc-tsate-business"))
    ,SWSB(new MultiLangEnumBridge("尚未申报", "SbjgEnum_1", "taxc-tsate-business")),
    WTX(new MultiLangEnumBridge("未填写", "SbjgEnum_2", "taxc-tsate-business")),
    WSB(new MultiLangEnumBridge("未申报", "SbjgEnum_3", "taxc-tsate-business")),
    TXSBB(new MultiLangEnumBridge("填写申报表", "SbjgEnum_4", "taxc-tsate-business")),
    WBS(new MultiLangEnumBridge("未报送", "SbjgEnum_5", "taxc-tsate-business")),
    YSBWDR(new MultiLangEnumBridge("已申报未导入", "SbjgEnum_6", "taxc-tsate-business")),
    YSB(new MultiLangEnumBridge("已申报", "SbjgEnum_7", "taxc-tsate-business")),
    YSBYDR(new MultiLangEnumBridge("已申报已导入", "SbjgEnum_8", "taxc-tsate-business")),
    SBCG(new MultiLangEnumBridge("申报成功", "SbjgEnum_9", "taxc-tsate-business")),
    YSBYJK(new MultiLangEnumBridge("已申报已缴款", "SbjgEnum_10", "taxc-tsate-business")),
    YSBWJK(new MultiLangEnumBridge("已申报未缴款", "SbjgEnum_11", "taxc-tsate-business")),
    YBS(new MultiLangEnumBridge("已报送", "SbjgEnum_12", "taxc-tsate-business")),
    DSB(new MultiLangEnumBridge("待申报", "SbjgEnum_13", "taxc-tsate-business"))
    ;

    private MultiLangEnumBridge name;

    private SbjgEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }


    /**
     * Returns the first constant, in declaration order, whose current localized name equals the
     * argument; for example, the name of YSB gives YSB. Unknown text, a name in another language,
     * or null gives null.
     */
    public static SbjgEnum valueOfName(String name) {
        for (SbjgEnum i : values()) {
            if (i.getName().equals(name)) {
                return i;
            }
        }

        return null;
    }
}

/*
 * Describes, for each pair of declare channel and declare type, which tax types a merged general
 * declaration may carry and which localized failure message to show when it carries another. Each
 * constant holds the channel, the declare type, the allowed tax type names and a message template
 * with one %s placeholder. The getters localize the names and the message on every call. The
 * static lookup scans the constants for the one matching a channel and a declare type, and returns
 * null when none matches.
 */
package kd.taxc.tsate.business.declare.validete.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 通用申报表支持合并申报的税种/功能
 */
public enum SupplierTysbbSupportTaxTypeEnum {
    /**
     * This constant is bound to QTSF_FSSTYSBB and the next one to QTSF_TYSBB, so lookups match on
     * the declareType field and not on the constant name.
     */
    QXY_TSF_TYSBB(SupplierEnum.QXY, Collections.singletonList(new MultiLangEnumBridge("城镇垃圾处理费", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_0", "taxc-tsate-business")), DeclareTypeEnum.QTSF_FSSTYSBB, new MultiLangEnumBridge("非税收入申报表暂只支持直连申报城镇垃圾处理费，请调整申报表后再申报：%s不符合。", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_1", "taxc-tsate-business")),
    QXY_QTSF_FSSTYSBB(SupplierEnum.QXY, Arrays.asList(new MultiLangEnumBridge("工会经费", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_2", "taxc-tsate-business"),
            new MultiLangEnumBridge("工会筹备金", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_3", "taxc-tsate-business")
            ,
            new MultiLangEnumBridge("地方水利建设基金", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_4", "taxc-tsate-business")
    ), DeclareTypeEnum.QTSF_TYSBB, new MultiLangEnumBridge("通用申报表暂只支持直连申报工会经费、工会筹备金与地方水利建设基金，请调整申报表后再申报：%s不符合。", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_5", "taxc-tsate-business")),
    /**
     * Reuses the _2 and _3 resource keys from the constant above, so the two tax type names
     * translate the same way, but it has its own message key _6 because its list is shorter.
     */
    YZF_QTSF_TYSBB(SupplierEnum.YZF, Arrays.asList(new MultiLangEnumBridge("工会经费", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName()
            + "_2", "taxc-tsate-business"),
            new MultiLangEnumBridge("工会筹备金", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_3", "taxc-tsate-business")
    ), DeclareTypeEnum.QTSF_TYSBB, new MultiLangEnumBridge("通用申报表暂只支持直连申报工会经费、工会筹备金，请调整申报表后再申报：%s不符合。", SupplierTysbbSupportTaxTypeEnum.class.getSimpleName() + "_6", "taxc-tsate-business"))
    ;

    /**
     * 申报渠道
     */
    private SupplierEnum supplier;

    /**
     * 申报渠道支持合并申报的税种
     */
    private List<MultiLangEnumBridge> taxTypes;

    /**
     * 合并申报的申报类型
     */
    private DeclareTypeEnum declareType;

    /**
     * 校验失败提示消息
     */
    private MultiLangEnumBridge failMsg;

    SupplierTysbbSupportTaxTypeEnum(SupplierEnum supplier, List<MultiLangEnumBridge> taxTypes, DeclareTypeEnum declareType, MultiLangEnumBridge failMsg) {
        this.supplier = supplier;
        this.taxTypes = taxTypes;
        this.declareType = declareType;
        this.failMsg = failMsg;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    /**
     * Builds a new list of names in the current language on each call, so callers should compare
     * them with localized tax type names rather than with codes.
     */
    public List<String> getTaxTypes() {
        return taxTypes.stream().map(v -> v.loadKDString()).collect(Collectors.toList());
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getFailMsg() {
        return failMsg.loadKDString();
    }


    /**
     * 根据申报渠道、申报类型获取SupplierTysbbSupportTaxTypeEnum，无匹配时返回null
     *
     * @param supplier    申报渠道
     * @param declareType 申报类型
     * @return 匹配的枚举
     */
    public static SupplierTysbbSupportTaxTypeEnum getTysbbSupportTaxBySupplierAndDeclareType(SupplierEnum supplier, DeclareTypeEnum declareType) {
        // The three constants have distinct (channel, declare type) pairs, so at most one can
        // match. Equality is by identity, so a null channel or declare type finds nothing and the
        // method returns null.
        for (SupplierTysbbSupportTaxTypeEnum supportTaxTypeEnum : SupplierTysbbSupportTaxTypeEnum.values()) {
            if (supportTaxTypeEnum.getSupplier() == supplier && supportTaxTypeEnum.getDeclareType() == declareType) {
                return supportTaxTypeEnum;
            }
        }
        return null;
    }

}

/*
 * Forwards both lookups to TsateChannelBusiness unchanged, giving callers in the common package
 * the same results.
 */
package kd.taxc.tsate.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateChannelBusiness;

/**
 * 公共信息查询
 */
public class CommonInfoUtil {

    /**
     * 税务机关的顶级税务机关id，未找到为0
     */
    public static Long getParentTaxauthorityById(Long taxauthorityId) {
        return TsateChannelBusiness.getParentTaxauthorityById(taxauthorityId);
    }

    /**
     * 申报表的申报通道配置
     */
    public static DynamicObject getChannel(Long sbbId) {
        return TsateChannelBusiness.getChannel(sbbId);
    }
}

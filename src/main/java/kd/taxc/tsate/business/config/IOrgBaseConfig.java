package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;

/**
 * @description 组织基础配置，由调用方提供
 */
public interface IOrgBaseConfig {

    /**
     * 登记主体 id -> 主管税务机关 id
     */
    Map<Long, Long> getOrgTaxofficeId(List<Long> orgIds);
}

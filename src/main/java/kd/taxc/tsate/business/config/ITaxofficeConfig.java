package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;

/**
 * @description 税务机关配置
 */
public interface ITaxofficeConfig {

    /**
     * 登记主体 id -> 主管税务机关 id
     */
    Map<Long, Long> getTaxofficeId(List<Long> orgIds);

    /**
     * 登记主体 id -> 主体机关（顶级税务机关）id
     */
    Map<Long, Long> getTopTaxofficeId(List<Long> orgIds);

    /**
     * 税务机关信息 id、name、number、longnumber、parent
     */
    Map<String, Object> getTaxofficeInfo(Long taxofficeId);
}

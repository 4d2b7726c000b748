package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * @description 按申报渠道提供的服务
 */
public interface ISupplierSupport {

    /**
     * 本服务支持的申报渠道
     */
    Set<SupplierEnum> getSupportSuppliers();

    /**
     * 本服务是否支持这些组织
     */
    boolean support(List<Long> orgIds);

    /**
     * 发起任务
     * @param declareIds 申报表id
     * @return 每个申报的结果 sbbid,isfail,failmsg
     */
    List<Map<String, Object>> sendTask(List<Long> declareIds);
}

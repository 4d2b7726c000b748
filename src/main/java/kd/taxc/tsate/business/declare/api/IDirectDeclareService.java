package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

/**
 * @description 直连申报
 */
public interface IDirectDeclareService extends ISupplierSupport {

    /**
     * 申报前校验
     */
    List<Map<String, Object>> validateDeclareData(List<Long> declareIds);
}

package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

/**
 * @description 申报作废
 */
public interface ICancelDeclareService extends ISupplierSupport {

    /**
     * 作废前校验
     * @return 申报表id -> 错误信息
     */
    Map<Long, String> validateCancelData(List<Long> declareIds);
}

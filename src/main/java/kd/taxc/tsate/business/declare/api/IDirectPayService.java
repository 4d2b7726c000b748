package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

/**
 * @description 直连缴款
 */
public interface IDirectPayService extends ISupplierSupport {

    /**
     * 缴款前校验
     * @return 申报表id -> 错误信息
     */
    Map<Long, String> validatePayData(List<Long> declareIds);
}

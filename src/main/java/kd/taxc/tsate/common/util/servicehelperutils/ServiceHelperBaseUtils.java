/*
 * Checks and logs service call results, treating a null result the same as a failed one.
 */
package kd.taxc.tsate.common.util.servicehelperutils;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 服务调用结果检查
 */
public class ServiceHelperBaseUtils {

    private static final Log LOGGER = LogFactory.getLog(ServiceHelperBaseUtils.class);

    public static boolean checkTaxResult(TaxResult<?> result) {
        return result != null && result.isSuccess();
    }

    public static void checkTaxResultAndThrowEx(TaxResult<?> result, String msg) {
        // Null or unsuccessful results both raise a business exception carrying the caller's
        // message.
        if (!checkTaxResult(result)) {
            throw new KDBizException(msg);
        }
    }

    public static void logTaxResultInfo(TaxResult<?> result, String method) {
        // Null is logged separately so the success and message lookups never run on a missing
        // result.
        if (result == null) {
            LOGGER.info("{} result is null", method);
        } else {
            LOGGER.info("{} result success={} message={}", method, result.isSuccess(), result.getMessage());
        }
    }
}

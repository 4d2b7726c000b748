/*
 * Two factories for TaxResult: one for failure and one for success with data.
 */
package kd.taxc.tsate.common.helper;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * TaxResult构造
 */
public class TaxResultBuilder {

    public static <T> TaxResult<T> buildFailedResult() {
        TaxResult<T> result = new TaxResult<>();
        // Data is left unset.
        result.setSuccess(false);
        return result;
    }

    /**
     * Sets success to true and stores data as given, null included.
     */
    public static <T> TaxResult<T> buildSuccessResultAndSetDate(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}

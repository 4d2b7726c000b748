// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: the result of a tax base service call.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private boolean success;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

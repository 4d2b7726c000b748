// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the business exception.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}

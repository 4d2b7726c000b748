/*
 * Wraps either a FetchParam or a CalCommand as a plain Object, so callers must tell the two apart
 * with instanceof.
 */
package kd.taxc.tsate.business.datafetch.params;

/**
 * 取数步骤：FetchParam（取数）或 CalCommand（计算）
 */
public class FetcherStep {

    private Object stepParam;

    public FetcherStep(Object stepParam) {
        this.stepParam = stepParam;
    }

    public Object getStepParam() {
        return stepParam;
    }
}

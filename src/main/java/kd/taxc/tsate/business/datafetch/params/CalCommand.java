/*
 * Holds one calculation step as FetchParamHelper.buildFetcherStep builds it for any step whose
 * type is not fetch. It carries a guard filter, the key for the result, the operation name, the
 * source key, a field and a value.
 */
package kd.taxc.tsate.business.datafetch.params;

import kd.bos.orm.query.QFilter;

/**
 * 计算步骤指令
 */
public class CalCommand {

    /**
     * Null when the step JSON has no condition.
     */
    private QFilter condition;
    private String dataKey;
    private String op;
    private String source;
    private String field;
    /**
     * Already resolved when built: a "${key}" string has become the context value, and an array
     * has become a List.
     */
    private Object value;

    public CalCommand(QFilter condition, String dataKey, String op, String source, String field, Object value) {
        this.condition = condition;
        this.dataKey = dataKey;
        this.op = op;
        this.source = source;
        this.field = field;
        this.value = value;
    }

    public QFilter getCondition() {
        return condition;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String getOp() {
        return op;
    }

    public String getSource() {
        return source;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Lists all six fields, for logging.
        return "CalCommand{condition=" + condition + ", dataKey=" + dataKey + ", op=" + op + ", source=" + source
                + ", field=" + field + ", value=" + value + "}";
    }
}

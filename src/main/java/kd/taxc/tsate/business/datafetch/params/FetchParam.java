/*
 * Holds the settings of one fetch step as FetchParamHelper builds them: an optional condition, the
 * context key for the result rows, the entity name, the fields to read and the query filters. All
 * of them are set once in the constructor and only read afterwards.
 */
package kd.taxc.tsate.business.datafetch.params;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 取数步骤参数
 */
public class FetchParam {

    /**
     * FetchParamHelper passes null here when the step JSON has no condition.
     */
    private QFilter condition;
    private String dataKey;
    private String metaName;
    private List<String> fields;
    private List<QFilter> filters;

    public FetchParam(QFilter condition, String dataKey, String metaName, List<String> fields, List<QFilter> filters) {
        this.condition = condition;
        this.dataKey = dataKey;
        this.metaName = metaName;
        this.fields = fields;
        this.filters = filters;
    }

    public QFilter getCondition() {
        return condition;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String getMetaName() {
        return metaName;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}

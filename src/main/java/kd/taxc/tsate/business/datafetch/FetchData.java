/*
 * Runs one guarded entity query and stores its rows in the shared Context under a caller-chosen
 * key, so later steps can read them by that key.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数：满足条件时查询实体数据，以 List<Map> 放入上下文
 */
public class FetchData {

    private Context context;
    private Condition condition;

    public FetchData(Context context, Condition condition) {
        this.context = context;
        this.condition = condition;
    }

    /**
     * @param filter   执行条件，为空则总是执行
     * @param dataKey  结果放入上下文的key
     * @param metaName 实体
     * @param fields   查询字段，结果行的key
     * @param filters  查询条件
     */
    public void query(QFilter filter, String dataKey, String metaName, String[] fields, QFilter[] filters) {
        // When the check fails nothing is written, so any older value under dataKey stays in
        // place.
        if (!condition.check(filter)) {
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>(8);
        // The fields are joined by commas for the query and reused as row keys, so a dotted field
        // such as org.number stays the key exactly as written.
        for (DynamicObject dyn : QueryServiceHelper.query(metaName, String.join(",", fields), filters)) {
            Map<String, Object> row = new HashMap<>(fields.length);
            for (String field : fields) {
                row.put(field, dyn.get(field));
            }
            rows.add(row);
        }
        // An empty result still stores an empty list, replacing any earlier value under dataKey.
        context.setData(Collections.singletonMap(dataKey, rows));
    }
}

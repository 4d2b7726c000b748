/*
 * Holds a single string-keyed map that fetch and calculation steps read from and write into.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.HashMap;
import java.util.Map;

/**
 * 取数上下文：取数与计算的数据池
 */
public class Context {

    private final Map<String, Object> data = new HashMap<>(16);

    public Object getData(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return data.get(key);
    }

    /**
     * 全部数据，供 Fetcher 的错误日志 JSON.toJSONString(context) 输出
     */
    public Map<String, Object> getData() {
        // Returns the live map, not a copy, so changes made through it change the context itself.
        return data;
    }

    /**
     * 加入数据，已有的数据保留（同名的覆盖）
     */
    public void setData(Map<String, Object> map) {
        data.putAll(map);
    }
}

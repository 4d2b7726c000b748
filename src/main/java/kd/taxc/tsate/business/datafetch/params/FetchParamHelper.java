package kd.taxc.tsate.business.datafetch.params;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.datafetch.Context;

/**
 * 把申报清册比对规则（tsate_checklist_config 的 conditioncfg_tag、stepcfg_tag、dataexistcfg_tag）的 JSON 转为条件与步骤。
 * <pre>
 * 条件 filter:
 *   {"property":"org", "cp":"=", "value":值, "and":[filter...], "or":[filter...]}
 *   cp 为 =、in、exists、not exists 等；and / or 可省略，按先 and 后 or 的顺序连接。
 *   值为字符串 "${key}" 时取上下文 context.getData(key)；值为数组时转为 List，每个元素同样处理。
 * 步骤 step（stepcfg_tag 是步骤数组）:
 *   取数 {"type":"fetch", "condition":filter, "dataKey":"declaremain", "metaName":"tpo_declare_main_tsc",
 *         "fields":["id","declarestatus"], "filters":[filter...]}
 *        满足 condition 时查询，结果行（List&lt;Map&gt;，key 为 fields）放入上下文的 dataKey。
 *   计算 {"type":"cal", "condition":filter, "dataKey":"x", "op":"count|sum|get|value",
 *         "source":"declaremain", "field":"bqybtse", "value":值}
 *        count 为 source 的行数，sum 为 source 各行 field 之和，get 为 source 首行的 field，value 为值；结果放入 dataKey。
 *   condition 省略表示总是执行。
 * </pre>
 * conditioncfg_tag、dataexistcfg_tag 是一个 filter 或 filter 数组，对上下文检查。
 */
public class FetchParamHelper {

    private static final String VAR_PREFIX = "${";
    private static final String VAR_SUFFIX = "}";

    public static QFilter buildFilter(JSONObject json, Context context) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), resolveValue(json.get("value"), context));
        JSONArray ands = json.getJSONArray("and");
        if (ands != null) {
            for (int i = 0; i < ands.size(); i++) {
                filter.and(buildFilter(ands.getJSONObject(i), context));
            }
        }
        JSONArray ors = json.getJSONArray("or");
        if (ors != null) {
            for (int i = 0; i < ors.size(); i++) {
                filter.or(buildFilter(ors.getJSONObject(i), context));
            }
        }
        return filter;
    }

    public static FetcherStep buildFetcherStep(JSONObject json, Context context) {
        JSONObject conditionJson = json.getJSONObject("condition");
        QFilter condition = conditionJson == null ? null : buildFilter(conditionJson, context);
        String dataKey = json.getString("dataKey");
        if ("fetch".equals(json.getString("type"))) {
            List<QFilter> filters = new ArrayList<>(8);
            JSONArray filterJsons = json.getJSONArray("filters");
            if (filterJsons != null) {
                for (int i = 0; i < filterJsons.size(); i++) {
                    filters.add(buildFilter(filterJsons.getJSONObject(i), context));
                }
            }
            List<String> fields = json.getJSONArray("fields").toJavaList(String.class);
            return new FetcherStep(new FetchParam(condition, dataKey, json.getString("metaName"), fields, filters));
        }
        return new FetcherStep(new CalCommand(condition, dataKey, json.getString("op"), json.getString("source"),
                json.getString("field"), resolveValue(json.get("value"), context)));
    }

    /**
     * "${key}" 取上下文数据，数组转为 List 并逐个处理，其余原样返回
     */
    private static Object resolveValue(Object value, Context context) {
        if (value instanceof String) {
            String text = (String) value;
            if (text.startsWith(VAR_PREFIX) && text.endsWith(VAR_SUFFIX)) {
                return context.getData(text.substring(VAR_PREFIX.length(), text.length() - VAR_SUFFIX.length()));
            }
            return text;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>(((JSONArray) value).size());
            for (Object item : (JSONArray) value) {
                list.add(resolveValue(item, context));
            }
            return list;
        }
        return value;
    }
}

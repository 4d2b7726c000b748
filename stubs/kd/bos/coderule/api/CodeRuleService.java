// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: bill numbers as PREFIX + yyyyMMdd + 5-digit counter per entity.
package kd.bos.coderule.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleService implements ICodeRuleService {

    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<DynamicObject, String> numbers = new IdentityHashMap<>();

    @Override
    public synchronized String getNumber(String entity, DynamicObject obj, String org) {
        int next = counters.getOrDefault(entity, 0) + 1;
        counters.put(entity, next);
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase();
        String number = prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", next);
        numbers.put(obj, number);
        return number;
    }

    @Override
    public synchronized String readNumber(String entity, DynamicObject obj, String org) {
        return numbers.get(obj);
    }
}

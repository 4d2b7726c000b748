/*
 * Runs one calculation step. If the step's condition passes, it derives a value from rows that an
 * earlier step left in the shared Context and stores the value under the step's dataKey. A source
 * key that has not been filled yet is read as an empty list.
 */
package kd.taxc.tsate.business.datafetch;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.datafetch.params.CalCommand;

/**
 * 计算：满足条件时按指令计算，结果放入上下文
 * count 来源数据的行数(Integer)；sum 来源数据某字段之和(BigDecimal)；get 来源数据首行的某字段；value 指令中的值
 */
public class Calculate {

    private Context context;
    private Condition condition;

    public Calculate(Context context, Condition condition) {
        this.context = context;
        this.condition = condition;
    }

    public void execute(CalCommand command) {
        // A failed condition leaves the context untouched, so the dataKey keeps any earlier value.
        if (!condition.check(command.getCondition())) {
            return;
        }
        Object result;
        switch (command.getOp()) {
            case "count":
                // count yields an Integer, which is 0 when the source is missing.
                result = getSource(command).size();
                break;
            case "sum":
                BigDecimal sum = BigDecimal.ZERO;
                // Null cells are skipped and others are parsed from their text; for example, rows
                // with "1.50", null and 2 sum to 3.50. A non-numeric cell throws
                // NumberFormatException.
                for (Map<String, Object> row : getSource(command)) {
                    Object value = row.get(command.getField());
                    if (value != null) {
                        sum = sum.add(new BigDecimal(value.toString()));
                    }
                }
                result = sum;
                break;
            case "get":
                List<Map<String, Object>> rows = getSource(command);
                // Only the first row is read; no rows, or a first row without the field, gives
                // null.
                result = rows.isEmpty() ? null : rows.get(0).get(command.getField());
                break;
            case "value":
                result = command.getValue();
                break;
            default:
                // An unknown op stores nothing and fails with the op in the message.
                throw new KDBizException(ResManager.loadKDString("未知的计算指令：%s", "Calculate_0", "taxc-tsate-business", command.getOp()));
        }
        context.setData(Collections.singletonMap(command.getDataKey(), result));
    }

    /**
     * 来源数据，未取到数时为空
     */
    private List<Map<String, Object>> getSource(CalCommand command) {
        // The value under the source key must be a List, or the cast fails.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) context.getData(command.getSource());
        return rows == null ? Collections.emptyList() : rows;
    }
}

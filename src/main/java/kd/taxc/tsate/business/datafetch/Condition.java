/*
 * Evaluates a QFilter against values held in a shared Context, looking each filter property up as
 * a context key. The operators =, in, exists and not exists are handled, and any other operator
 * yields false for that node. Nested filters are then folded into the result one by one, left to
 * right.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class Condition {

    private Context context;

    public Condition(Context context){
        this.context = context;
    }

    public boolean check(QFilter filter){
        if (filter == null){
            return true;
        }
        String key = filter.getProperty();
        String cp = filter.getCP();
        Object value = filter.getValue();
        boolean flag = false;
        if ("=".equals(cp)) {
            Object data = context.getData(key);
            // equals is called on the filter value, so types must match as well: a Long 5 does not
            // equal an Integer 5.
            if (value.equals(data)){
                flag = true;
            }
        } else if ("in".equals(cp)) {
            // 不考虑数组嵌套的情况
            Object data = context.getData(key);
            if (!(data instanceof  Collection)) {
                throw new KDBizException(ResManager.loadKDString("数据池查询参数格式不正确，期望Collection，key:%s", "Condition_0", "taxc-tsate-business", new Object[]{key}));
            }
            if (!(value instanceof Collection)) {
                throw new KDBizException(ResManager.loadKDString("查询条件参数格式不正确，期望Collection，key:%s", "Condition_1", "taxc-tsate-business", new Object[]{key}));
            }

            // 每个查询值都需要在数据中找到
            flag = true;
            Collection filterValues = (Collection) value;
            for (Object filterValue : filterValues) {
                boolean findValue = false;
                Collection dataValues = (Collection) data;
                for (Object dataValue : dataValues) {
                    if (dataValue.equals(filterValue)) {
                        findValue = true;
                        break;
                    }
                }
                flag = flag && findValue;
            }
        } else if ("exists".equals(cp)) {
            Object data = context.getData(key);
            // An empty collection counts as absent, the same as null; "not exists" below is the
            // exact opposite.
            if (data instanceof Collection) {
                Collection c = (Collection) data;
                if(c.size() != 0) {
                    flag = true;
                }
            }else if(data != null) {
                flag = true;
            }
        } else if ("not exists".equals(cp)) {
            Object data = context.getData(key);
            if (data instanceof Collection) {
                Collection c = (Collection) data;
                if(c.size() == 0) {
                    flag = true;
                }
            }else if(data == null) {
                flag = true;
            }
        }

        // Nests combine in order with no precedence: A and B or C gives (A and B) or C. Because &&
        // and || short-circuit, a child filter is not evaluated when it cannot change flag.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests){
            QFilter childFilter = nest.getFilter();
            if (nest.isAnd()){
                flag = flag && check(childFilter);
            } else {
                flag = flag || check(childFilter);
            }
        }
        return flag;
    }
}

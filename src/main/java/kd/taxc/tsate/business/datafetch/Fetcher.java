/*
 * Front end for the data-fetch steps. A single Context is shared by the condition checker, the
 * query step and the calculation step, so data placed in it is visible to every later condition
 * and calculation. initContext hands a map to that context, which fetch, condition and cal then
 * work against.
 */
package kd.taxc.tsate.business.datafetch;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.datafetch.params.CalCommand;
import kd.taxc.tsate.business.datafetch.params.FetchParam;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class Fetcher {
    private static Log LOG = LogFactory.getLog(Fetcher.class);
    private Context context = new Context();
    private FetchData fetchData;
    /**
     * Field initializers run before the constructor body, so context is already set here and the
     * same instance also reaches FetchData and Calculate.
     */
    private Condition condition = new Condition(context);
    private Calculate calculate;

    public Fetcher(){
        fetchData = new FetchData(context, condition);
        calculate = new Calculate(context, condition);
    }

    /**
     * 初始化上下文信息
     * @param map 上下文信息
     */
    public void initContext(Map<String, Object> map){
        context.setData(map);
    }

    /**
     * 获取上下文信息
     * @return 上下文信息
     */
    public Context getContext() {
        return context;
    }

    public boolean condition(QFilter filter){
        return condition.check(filter);
    }

    public void fetch(FetchParam param){
        // The param's field and filter lists are passed on as arrays.
        fetchData.query(
                param.getCondition(),
                param.getDataKey(),
                param.getMetaName(),
                param.getFields().toArray(new String[0]),
                param.getFilters().toArray(new QFilter[0])
        );
    }

    public void cal(CalCommand command){
        try{
            calculate.execute(command);
        }catch (Exception e){
            LOG.error(ExceptionUtil.toString(e));
            StringBuilder err = new StringBuilder(ResManager.loadKDString("FETCHRE计算错误,", "Fetcher_0", "taxc-tsate-business", new Object[0]));
            err.append(ResManager.loadKDString("指令信息：", "Fetcher_1", "taxc-tsate-business", new Object[0])).append(command).append("\n");
            err.append(ResManager.loadKDString("上下文:", "Fetcher_2", "taxc-tsate-business", new Object[0])).append(JSON.toJSONString(context));
            LOG.error(err.toString());
        }
    }
}

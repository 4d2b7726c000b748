/*
 * Groups tpo_tysbb_detail rows by declaration id using one query.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 通用申报表
 */
public class TsateTysbbBussniess {

    /**
     * 按申报表id查询通用申报明细
     * @param sbbIds 申报表id
     * @return 申报表id -> 明细行（sbbid,zspm,startdate,enddate）
     */
    public static Map<Long, List<DynamicObject>> getTysbbInfoBySbbIds(List<Long> sbbIds) {
        // groupingBy only creates keys for ids that have rows, so an id with no details is absent
        // from the map rather than mapped to an empty list; each list keeps query order.
        return QueryServiceHelper.query("tpo_tysbb_detail", "sbbid,zspm,startdate,enddate", new QFilter[]{new QFilter("sbbid", "in", sbbIds)})
                .stream().collect(Collectors.groupingBy(row -> row.getLong("sbbid")));
    }
}

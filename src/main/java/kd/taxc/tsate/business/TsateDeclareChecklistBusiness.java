/*
 * Reads declaration-checklist data: one checklist group by primary key, and the declaration
 * records of given orgs that are still processing for given task types. Both are direct queries
 * through BusinessDataServiceHelper and share no state.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * @description 申报清册
 */
public class TsateDeclareChecklistBusiness {

    private static final String TSATE_CHECKLIST_GROUP = "tsate_checklist_group";
    private static final String TSATE_DECLARE_RECORD = "tsate_declare_record";

    public static DynamicObject getById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, TSATE_CHECKLIST_GROUP);
    }

    /**
     * 查询组织正在执行的任务
     * @param orgIds 组织id
     * @param taskTypes 任务类型
     */
    public static DynamicObject[] getExistTask(List<Long> orgIds, List<DynamicObject> taskTypes) {
        // Only the ids of the task-type objects reach the filter, so taskTypes must not be null.
        List<Long> taskTypeIds = taskTypes.stream().map(taskType -> taskType.getLong("id")).collect(Collectors.toList());
        // The three conditions are ANDed: the org is one of orgIds, the record is in the
        // PROCESSING state, and its task type is one of the ids.
        QFilter qFilter = new QFilter("org", "in", orgIds)
                .and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()))
                .and(new QFilter("tasktype", "in", taskTypeIds));
        // Every field of the record entity is loaded, so callers can read any field of the result.
        return BusinessDataServiceHelper.load(TSATE_DECLARE_RECORD, MetadataUtil.getAllFieldString(TSATE_DECLARE_RECORD), new QFilter[]{qFilter});
    }
}

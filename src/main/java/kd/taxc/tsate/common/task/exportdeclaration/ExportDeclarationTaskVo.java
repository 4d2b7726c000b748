/*
 * Adds a record id and the scheduled-sync settings to the base task fields.
 */
package kd.taxc.tsate.common.task.exportdeclaration;

import kd.taxc.tsate.common.task.TaskBaseVo;

/**
 * 关单下载任务参数
 */
public class ExportDeclarationTaskVo extends TaskBaseVo {

    private Long recordId;
    /** 是否定时同步（每次只处理一批） */
    private Boolean scheduleSync;
    /** 定时同步每批条数 */
    private Integer schPageSize;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * Returns the Boolean as stored, so it is null when never set.
     */
    public Boolean getScheduleSync() {
        return scheduleSync;
    }

    public void setScheduleSync(Boolean scheduleSync) {
        this.scheduleSync = scheduleSync;
    }

    /**
     * Also null until it is set.
     */
    public Integer getSchPageSize() {
        return schPageSize;
    }

    public void setSchPageSize(Integer schPageSize) {
        this.schPageSize = schPageSize;
    }
}

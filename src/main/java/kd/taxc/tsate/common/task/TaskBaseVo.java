/*
 * Carries the organization, channel and task type shared by task parameter objects;
 * ExportDeclarationTaskVo extends it.
 */
package kd.taxc.tsate.common.task;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 任务基础参数
 */
public class TaskBaseVo {

    private Long orgId;
    /**
     * Stored as enum constants, not ids; SupplierEnum.valueOfId and ExecuteTypeEnums.valuesOfId
     * convert ids into them.
     */
    private SupplierEnum supplier;
    private ExecuteTypeEnums executeType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    public ExecuteTypeEnums getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteTypeEnums executeType) {
        this.executeType = executeType;
    }
}

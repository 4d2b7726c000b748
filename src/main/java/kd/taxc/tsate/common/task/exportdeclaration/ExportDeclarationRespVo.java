/*
 * Holds the outcome of one batch: the downloaded records, the failed records and how many were
 * saved.
 */
package kd.taxc.tsate.common.task.exportdeclaration;

import java.util.List;

/**
 * 关单下载一批的结果
 */
@SuppressWarnings("rawtypes")
public class ExportDeclarationRespVo {

    /**
     * Both lists are raw types, so element types are not checked at compile time and readers must
     * cast each element.
     */
    private List exportDeclarationData;
    private List failDeclarationData;
    private Integer successSaveSize;

    public List getExportDeclarationData() {
        return exportDeclarationData;
    }

    public void setExportDeclarationData(List exportDeclarationData) {
        this.exportDeclarationData = exportDeclarationData;
    }

    public List getFailDeclarationData() {
        return failDeclarationData;
    }

    public void setFailDeclarationData(List failDeclarationData) {
        this.failDeclarationData = failDeclarationData;
    }

    public Integer getSuccessSaveSize() {
        return successSaveSize;
    }

    public void setSuccessSaveSize(Integer successSaveSize) {
        this.successSaveSize = successSaveSize;
    }
}

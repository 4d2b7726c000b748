package kd.taxc.tsate.business.exportdeclaration;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationRespVo;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

/**
 * @description 导出口岸报关单的业务处理
 */
public interface ExportDeclarationService {

    /**
     * 下载一批关单数据
     */
    TaxResult<ExportDeclarationRespVo> downLoadExportDeclaration(ExportDeclarationTaskVo vo, List batchData);

    /**
     * 获取到数据后的业务处理
     */
    TaxResult dataHandle(TaxResult data, ExportDeclarationTaskVo vo);

    /**
     * 执行下载任务
     */
    TaxResult doBusiness(ExportDeclarationTaskVo vo);
}

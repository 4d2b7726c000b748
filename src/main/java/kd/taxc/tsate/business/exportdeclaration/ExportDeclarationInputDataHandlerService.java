package kd.taxc.tsate.business.exportdeclaration;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

/**
 * @description 导出口岸数据的业务处理，由调用方提供
 */
public interface ExportDeclarationInputDataHandlerService {

    /**
     * 处理一批关单数据
     * @return 成功保存的数量
     */
    TaxResult<Integer> dataHandle(List data, ExportDeclarationTaskVo vo);
}

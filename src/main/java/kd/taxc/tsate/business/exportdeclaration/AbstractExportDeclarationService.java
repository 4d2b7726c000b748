/*
 * Runs a download task for export declarations in one of two ways. In the full path,
 * getAllExportDeclarationForBatch supplies a work list, which is saved to the task record under
 * downLoadData. In schedule-sync mode that save ends the run. Otherwise the list is split into
 * partitions of batchPageSize, and each one goes through getABatchTaskResult. That method calls
 * the overridable downLoadExportDeclaration hook and then the injected
 * exportInputService.dataHandle. In the scheduled path, scheduleSyncDownLoad reads the saved list
 * and the progress values index, successSize and isSuccess from the record, runs one slice and
 * writes the progress back so the next run can resume.
 */
package kd.taxc.tsate.business.exportdeclaration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.helper.TaxResultBuilder;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationRespVo;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * @description: 导出口岸的业务处理层实现抽象类
 */
public class AbstractExportDeclarationService implements ExportDeclarationService{

    private static final Log logger = LogFactory.getLog(AbstractExportDeclarationService.class);


    /**
     * 分批处理的数量，默认是5
     */
    private Integer batchPageSize = 5;

    /**
     * 如果中途批次处理失败,是否继续，还是结束后面的批次处理;继续的话,错误消息合并即可
     * 默认是合并后返回
     */
    private Boolean continueBatch = Boolean.TRUE;

    /**
     * 定时检查同步报关数据标识
     */
    private Boolean isScheduleSync = Boolean.FALSE;


    /**
     * 导出口岸数据提供者
     */
    private ExportDeclarationInputDataHandlerService exportInputService;

    /**
     * Keeps the default batchPageSize of 5 and continueBatch true, and sets whether this instance
     * only saves the work list for later scheduled runs.
     */
    public AbstractExportDeclarationService(ExportDeclarationInputDataHandlerService exportInputService, Boolean isScheduleSync) {
        this.exportInputService = exportInputService;
        this.isScheduleSync = isScheduleSync;
    }


    /**
     * Schedule-sync mode stays false, so the full batch loop runs.
     */
    public AbstractExportDeclarationService(Integer batchPageSize, Boolean continueBatch,ExportDeclarationInputDataHandlerService exportInputService) {
        this.batchPageSize = batchPageSize;
        this.continueBatch = continueBatch;
        this.exportInputService = exportInputService;
    }
    /**
     * continueBatch keeps its default of true, so later batches still run after a failed one.
     */
    public AbstractExportDeclarationService(Integer batchPageSize,ExportDeclarationInputDataHandlerService exportInputService) {
        this.batchPageSize = batchPageSize;
        this.exportInputService = exportInputService;
    }


    /**
     * @description: 下载海关端口的关单数据
     * @param vo: 接口请求的实体
     * @return : 由业务层定义返回数据
     */
    @Override
    public TaxResult<ExportDeclarationRespVo> downLoadExportDeclaration(ExportDeclarationTaskVo vo, List batchData){

        // Default hook that reports failure for every batch.
        return TaxResultBuilder.buildFailedResult();
    }

    /**
     * @description: 获取到数据后，由业务实现
     * @param data 所需要处理的数据
     * @return : TaxResult<List> 业务实现组装的数据
     */
    @Override
    public TaxResult dataHandle(TaxResult data,ExportDeclarationTaskVo vo){
        // Default hook that always reports failure; getABatchTaskResult does not call it and calls
        // exportInputService.dataHandle instead.
        return TaxResultBuilder.buildFailedResult();
    }

    /**
     * @description: 分批处理获取口岸单据
     * @return :
     * <p>
     * 如果采用分批处理则由业务提供，指定的分批处理方式
     * </>
     */
    public TaxResult<List> getAllExportDeclarationForBatch(ExportDeclarationTaskVo vo) {
        // Returns a successful result holding a one-element list, so the non-scheduled path runs
        // exactly one batch with it.
        return TaxResultBuilder.buildSuccessResultAndSetDate(Collections.singletonList(1));
    }

    @Override
    public TaxResult doBusiness(ExportDeclarationTaskVo vo) {
        logger.info("downLoadExportDeclaration vo={}", JSON.toJSONString(vo));
        // 走定时进来就先处理定时的
        if (vo.getScheduleSync()) {
            return scheduleSyncDownLoad(vo);
        }
        // 采用分批处理
        TaxResult taskResult = batchDownLoadExportDeclaration(vo);
        // The record is updated from the result except when schedule-sync mode succeeded; in that
        // case the record keeps the saved list for the scheduled runs that follow.
        if (!isScheduleSync || !taskResult.isSuccess()) {
            TsateDeclareRecordBusiness.updateRecordByTaxResult(taskResult, vo.getRecordId());
        }
        return taskResult;
    }

    /**
     * @description: 只处理一批，并记录处理进度供后续批次继续
     * @param vo
     */
    private TaxResult scheduleSyncDownLoad(ExportDeclarationTaskVo vo) {
        Long recordId = vo.getRecordId();
        // 1. 获取当前批次号和累计数等数据
        DynamicObject record = TsateDeclareRecordBusiness.getRecordById(recordId);
        // detaillog_tag holds the saved work list and total, and detaillog holds the progress from
        // the previous scheduled run.
        String detailLogTag = record.getString("detaillog_tag");
        String detailLog = record.getString("detaillog");
        JSONObject detailJson = JSON.parseObject(detailLogTag);
        JSONObject pageInfo = new JSONObject();
        // Missing JSON or a missing downLoadData array both count as an empty list.
        JSONArray downLoadData = detailJson == null || detailJson.getJSONArray("downLoadData") == null ? new JSONArray() : detailJson.getJSONArray("downLoadData");
        // With nothing to process, the record is marked failed and the run ends without calling
        // any hook.
        if (StringUtil.isBlank(detailLogTag) || downLoadData.isEmpty()) {
            TsateDeclareRecordBusiness.updateRecordByBoolean(recordId, ResManager.loadKDString("任务未获取到有效处理数据。", "AbstractExportDeclarationService_8", "taxc-tsate-business", new Object[0]), null, false);
            return TaxResultBuilder.buildFailedResult();
        }
        int total = detailJson.getInteger("total") == null ? 0 : detailJson.getInteger("total");
        JSONObject jsonObject = StringUtil.isBlank(detailLog) ? new JSONObject() : JSON.parseObject(detailLog);
        // Without saved progress the run starts at index 0 with no successes and with the overall
        // result still successful.
        Integer index = jsonObject.getInteger("index") == null ? 0 : jsonObject.getInteger("index");
        Integer successSize = jsonObject.getInteger("successSize") == null ? 0 : jsonObject.getInteger("successSize");
        Boolean isSuccess = jsonObject.getBoolean("isSuccess") == null ? Boolean.TRUE : jsonObject.getBoolean("isSuccess");
        // 2. 组装对接入参数据
        List oneBatchData = new ArrayList<>();
        // Copies at most getSchPageSize items from the saved index, advancing index as it goes.
        // For example, with 12 items, index 10 and a page size of 5, it copies items 10 and 11 and
        // leaves index at 12.
        for (int i = 0; i < vo.getSchPageSize() && index < downLoadData.size(); i++, index++) {
            oneBatchData.add(downLoadData.get(index));
        }
        // The next run resumes from this index.
        pageInfo.put("index", index);
        // 3. 执行业务处理
        TaxResult<ExportDeclarationRespVo> result = getABatchTaskResult(vo, oneBatchData);
        // A batch with no data or no success count adds 0 to the running total.
        Integer batchSuccessSize = result.getData() == null || result.getData().getSuccessSaveSize() == null ? 0 : result.getData().getSuccessSaveSize();
        successSize += batchSuccessSize;
        pageInfo.put("successSize", successSize);
        // Once any batch fails, the overall result stays false for all later runs.
        isSuccess = isSuccess && result.isSuccess();
        pageInfo.put("isSuccess", isSuccess);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("可采集关单数：%1$s条。有效关单数：%2$s条。当前下载到第%3$s条。采集成功关单数：%4$s", "AbstractExportDeclarationService_9", "taxc-tsate-business", total, downLoadData.size(), index, successSize));
        msg.append(System.lineSeparator());
        if (StringUtil.isNotBlank(result.getMessage())) {
            msg.append(ResManager.loadKDString("当前批次处理结果", "AbstractExportDeclarationService_13", "taxc-tsate-business")).append(result.getMessage());
        }
        // 下标未到数据末尾说明尚未处理完，状态置空
        if (index < downLoadData.size()) {
            isSuccess = null;
        }
        // pageInfo uses the same keys (index, successSize, isSuccess) that this method reads from
        // detaillog at the start.
        TsateDeclareRecordBusiness.updateRecordByBoolean(recordId, msg.toString(), JSON.toJSONString(pageInfo), isSuccess);
        return result;
    }


    /**
     * @description: 具体的分批处理数据逻辑
     * @param vo:
     * @return TaxResult : 处理结果
     */
    private TaxResult batchDownLoadExportDeclaration(ExportDeclarationTaskVo vo) {
        // Starts as failed and is marked successful only when no batch added an error message.
        TaxResult taskResult = TaxResultBuilder.buildFailedResult();
        TaxResult<List> forBatchResult;
        try {
            // An exception while getting the work list becomes a failed result that carries the
            // exception message.
            forBatchResult = getAllExportDeclarationForBatch(vo);
        } catch (Exception e) {
            logger.error("getAllExportDeclarationForBatch error：{}", ExceptionUtil.toString(e));
            taskResult.setMessage(String.format(ResManager.loadKDString("接口调用处理异常：%1$s", "AbstractExportDeclarationService_14", "taxc-tsate-business", new Object[0]), e.getMessage()));
            return taskResult;
        }
        // A failed list result passes on its message as the task's failure.
        if (!forBatchResult.isSuccess()) {
            // 获取分批数据不成功直接返回
            taskResult.setMessage(forBatchResult.getMessage());
            return taskResult;
        }
        List batchData = forBatchResult.getData();
        // An empty list is reported as failure, with a message that no valid declaration data was
        // found.
        if (CollectionUtils.isEmpty(batchData)) {
            taskResult.setMessage(ResManager.loadKDString("接口未找到有效报关单数据。", "AbstractExportDeclarationService_0", "taxc-tsate-business", new Object[0]));
            return taskResult;
        }
        // 单据记录一份数据
        boolean logged = dealBusinessLog(batchData, vo.getRecordId(), "downLoadData");
        // 定时同步不处理明细。交由后面接口处理
        if (isScheduleSync) {
            // Schedule-sync mode stops here; if saving the list failed, the task fails, otherwise
            // the list result is returned unchanged.
            if (!logged) {
                taskResult.setMessage(ResManager.loadKDString("保存下载的报关单数据失败。", "AbstractExportDeclarationService_16", "taxc-tsate-business", new Object[0]));
                return taskResult;
            }
            return forBatchResult;
        }
        StringBuilder errorMsg = new StringBuilder();
        // Splits the list into consecutive sublists of batchPageSize, the last one shorter. For
        // example, 12 items with size 5 give batches of 5, 5 and 2. The size must be positive.
        List<List> batchPartitions = Lists.partition(batchData, batchPageSize);
        List failDeclarationData = new ArrayList<>(64);
        int pageNo = 0;
        for (List oneBatchData : batchPartitions) {
            logger.info("ExportDeclaration dataHandle pageNo={} aBatchList={}", pageNo, JSON.toJSONString(oneBatchData));
            TaxResult<ExportDeclarationRespVo> result = getABatchTaskResult(vo, oneBatchData);
            // Failed declarations are gathered from every batch that returned data, including
            // batches that failed in dataHandle.
            if (result.getData() != null) {
                failDeclarationData.addAll(result.getData().getFailDeclarationData());
            }
            pageNo++;
            // pageNo is incremented first, so batch numbers in error messages start at 1.
            if (!result.isSuccess()) {
                errorMsg.append(ResManager.loadKDString("批次：%1$s，采集失败：%2$s", "AbstractExportDeclarationService_3", "taxc-tsate-business", pageNo, result.getMessage()));
                errorMsg.append(System.lineSeparator());
                // With continueBatch false, the first failed batch stops the loop and the
                // remaining batches are not run.
                if (!continueBatch) {
                    break;
                }
            }
        }
        // All collected failures are saved under failData once, after the loop; an empty list
        // writes nothing.
        dealBusinessLog(failDeclarationData, vo.getRecordId(), "failData");
        if (StringUtil.isBlank(errorMsg.toString())) {
            taskResult.setSuccess(true);
        }
        taskResult.setMessage(errorMsg.toString());
        return taskResult;
    }

    /**
     * @description:  单个批次处理
     * @param vo : 入参
     * @param batchData : 批次数据
     * @return : {@link }
     */
    private TaxResult<ExportDeclarationRespVo> getABatchTaskResult(ExportDeclarationTaskVo vo, List batchData) {
        // Starts as failed and without data; only a successful dataHandle sets success.
        TaxResult<ExportDeclarationRespVo> taskResult = TaxResultBuilder.buildFailedResult();
        TaxResult<ExportDeclarationRespVo> result;
        try {
            // An exception thrown by the hook becomes a failed result with no data.
            result = downLoadExportDeclaration(vo, batchData);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("接口调用处理异常：%1$s", "AbstractExportDeclarationService_14", "taxc-tsate-business", new Object[0]), e.getMessage());
            logger.error("downLoadExportDeclaration error：{}", ExceptionUtil.toString(e));
            taskResult.setMessage(msg);
            return taskResult;
        }
        logger.info("downLoadExportDeclaration 1,downLoadExportDeclaration ,result  success={} msg={},data={}", result.isSuccess(), result.getMessage(), JSON.toJSONString(result.getData()));
        // 1.1  分批获取的报关数据异常直接返回
        if (!result.isSuccess()) {
            // A failed download passes its message on, and dataHandle is not called.
            taskResult.setMessage(result.getMessage());
            return taskResult;
        }
        // 1.3 解析主体、反写联系人等业务实现
        ExportDeclarationRespVo respData = result.getData();
        // Data is attached before dataHandle runs, so the caller still gets the failed
        // declarations if dataHandle throws or fails.
        taskResult.setData(respData);
        TaxResult<Integer> dataHandleResult;
        try {
            dataHandleResult = exportInputService.dataHandle(respData.getExportDeclarationData(), vo);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("业务调用处理异常：%1$s", "AbstractExportDeclarationService_1", "taxc-tsate-business", new Object[0]), e.getMessage());
            logger.error("exportDeclaration dataHandle error：{}", ExceptionUtil.toString(e));
            taskResult.setMessage(msg);
            return taskResult;
        }
        // 记录一下成功的数据
        respData.setSuccessSaveSize(dataHandleResult.getData());
        // The success count comes from dataHandle's data even when dataHandle reports failure, so
        // scheduled runs still add the rows it saved.
        taskResult.setData(respData);
        logger.info("downLoadExportDeclaration 2,dataHandle,result  success={} msg={},data={}", dataHandleResult.isSuccess(), dataHandleResult.getMessage(), JSON.toJSONString(dataHandleResult.getData()));
        if (!dataHandleResult.isSuccess()) {
            taskResult.setMessage(dataHandleResult.getMessage());
            return taskResult;
        }
        // The batch is successful only when both the download and dataHandle succeeded.
        taskResult.setSuccess(true);
        taskResult.setMessage(getSuccessMsg(dataHandleResult));
        return taskResult;
    }

    /**
     * Uses dataHandle's own message as the success text.
     */
    private String getSuccessMsg(TaxResult result) {
        return result.getMessage();
    }

    /**
     * @description:  记录单据过程数据，如果失败的话记录异常
     * @param result : result
     * @param recordId : recordId
     * @return : 是否记录成功
     */
    private boolean dealBusinessLog(List result, Long recordId, String key) {
        // An empty list counts as logged without writing anything.
        if (CollectionUtils.isEmpty(result)) {
            return true;
        }
        try {
            // A write error is logged and turned into a false return, which only the schedule-sync
            // path checks.
            TsateDeclareRecordBusiness.dealDetailLog(result, recordId, key, null);
        } catch (Exception e) {
            logger.error("exportDeclaration dealBusniesslLog error：{}", ExceptionUtil.toString(e));
            return false;
        }
        return true;
    }

    // 保存总数
    public static void saveTotalCount(int total, Long recordId) {
        // Stores the total under the key total, which scheduleSyncDownLoad reads, together with a
        // start message; failures are only logged.
        try {
            StringBuilder builder = new StringBuilder(ResManager.loadKDString("可采集关单数：%1$s，开始下载。", "AbstractExportDeclarationService_15", "taxc-tsate-business", total));
            TsateDeclareRecordBusiness.dealDetailLog(total, recordId, "total", builder.toString());
        } catch (Exception e) {
            logger.error("exportDeclaration dealBusniesslLog error：{}", ExceptionUtil.toString(e));
        }
    }

}

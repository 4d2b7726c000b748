/*
 * Cancels filed tax declarations through the supported direct-connection channels.
 * validateCancelData checks organization subjects and declaration status and returns errors keyed
 * by declaration id. sendTask resolves each declaration's channel, validates the channel config,
 * writes a cancel record for each declaration that passes and submits one asynchronous job per
 * record, then reports one result per declaration for the execution window. support tells whether
 * any of the given organizations is configured for a channel this service handles.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.ICancelDeclareService;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.JobUtils;

public class CancelDeclareServiceImpl extends TsateBaseDeclareService implements ICancelDeclareService {

    private static Log LOGGER = LogFactory.getLog(CancelDeclareServiceImpl.class);

    @Override
    public boolean support(List<Long> orgIds) {
        // 查询登记组织配置的申报渠道，判断是否包含本服务的支持渠道
        Map<Long, Map<String, Object>> channelConfigs = getOrgChannelConfigFromCache(orgIds);
        Set<SupplierEnum> suppliers = new HashSet<>(8);
        // Suppliers of all orgs are pooled, so one supported org among many is enough for true.
        for (Long orgId : orgIds) {
            suppliers.addAll(getSupplierFromConfig(channelConfigs, orgId));
        }

        // 判断是不是通过本服务进行的申报
        boolean support = false;
        // Example: orgs configured with YZF and with some unlisted channel give a pooled set
        // containing YZF, so the result is true.
        for (SupplierEnum supplier : getSupportSuppliers()) {
            support = support || suppliers.contains(supplier);
        }
        return support;
    }

    @Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds) {
        // 获取各个申报对应的渠道
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);

        // 待发送的申报数据
        List<DynamicObject> tobeSend = new ArrayList<>(8);

        // 验证具体业务数据 和 配置 是否正确
        Map<Long, String> erros = validateSupplierConfig(declares, declareSupplers, tobeSend);

        // 进行申报作废操作
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject declare : tobeSend) {
            String declareIdStr = String.valueOf(declare.get("id"));
            // 提交异步任务
            Map<String, Object> paramMap = new HashMap<>();
            // A fresh 32-character message id per job: a random UUID string with its dashes
            // removed.
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId", declareIdStr);
            paramMap.put("isQuery", false);
            paramMap.put("operationType", ExecuteTypeEnums.SBZF.getKey());
            paramMap.put("nsrsbh", declare.getString("nsrsbh"));

            try{
                // 生成申报记录，以供异步任务对记录进行处理
                paramMap.put("recordtype", "SBZF");
                // The record must exist before the job is queued, because its id goes into the job
                // params. If creating it throws, the params map is never added, so no job is sent
                // for that declaration and the error is recorded instead.
                DynamicObject recordLog = assembleDeclareRecord(declare, "SBZF");
                paramMap.put("recordid", recordLog.getLong("id"));
                // 进行申报作废操作
                paramMap.put("key", ExecuteTypeEnums.SBZF.getKey());
                params.add(paramMap);
            } catch (Exception e) {
                LOGGER.error("invokeBizSerivce error:"+e);
                erros.put(declare.getLong("id"), getDeclareDescr(declare).append(" ").append(e.getMessage()).toString());
            }
        }
        // Drops declarations that failed in the loop above so that they are reported only as
        // errors, not also as successes.
        tobeSend.removeIf(declare -> erros.containsKey(declare.getLong("id")));
        // 提交申报作废任务
        JobUtils.submitJobs(params);

        // 返回执行窗口中需要的信息
        List<Map<String, Object>> result = new ArrayList<>(8);
        // 将错误数据返回
        for (Map.Entry<Long, String> erroEntry : erros.entrySet()) {
            Long declareId = erroEntry.getKey();
            String erroMsg = erroEntry.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg));
        }
        // 异步任务中处理的数据在执行窗体中都认为成功
        for (DynamicObject pass : tobeSend) {
            Long declareId = pass.getLong("id");
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "CancelDeclareServiceImpl_0", "taxc-tsate-business", new Object[0])));
        }

        return result;
    }

    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.QXY);
        return sets;
    }

    /**
     * 验证具体的业务数据是否正确
     * 包括：组织主体信息不对，申报状态不对
     * @param declareIds 要作废的数据
     * @return 处理失败的数据和对应的错误信息
     */
    @Override
    public Map<Long, String> validateCancelData(List<Long> declareIds) {
        // 获得校验结果
        Map<Long, String> erros = new HashMap<>(8);

        // 查询申报数据
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        // 验证组织主体信息
        validateOrgSubject(declares, erros);
        // 有错先返回
        if (erros.size() > 0) {
            return erros;
        }

        // 若申报方式是直连申报 、 申报成功 、 缴款状态符合 才可以进行申报作废
        validateStatus(declares, erros);

        return erros;
    }

    /**
     * 申报作废检测处理状态
     * @param declares 申报数据的列表
     * @param erros 储存错误结果
     */
    private void validateStatus(List<DynamicObject> declares, Map<Long, String> erros) {
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            StringBuilder message = new StringBuilder();
            // 申报成功 and 未缴款|无需缴款|缴款失败|预约失败|预约成功 and 直连申报
            if("declared".equals(declare.getString("declarestatus"))
                    && ("unpaid".equals(declare.getString("paystatus"))
                    ||"nopay".equals(declare.getString("paystatus"))
                    ||"payfailed".equals(declare.getString("paystatus"))
                    ||"yypayfailed".equals(declare.getString("paystatus"))
                    ||"yypaid".equals(declare.getString("paystatus")))
                    && "1".equals(DeclarationMainFormBusniess.getDeclareMethodByModel3(declare))){
                continue;
            }

            message.append(String.format(ResManager.loadKDString("只有申报状态为“申报成功”，缴款状态为“未缴款/无需缴款/缴款失败/预约失败/预约成功（未到预约时间）”且申报方式为“直连申报”的记录，才能进行申报作废操作：%s 不符合条件。", "CancelDeclareServiceImpl_1", "taxc-tsate-business", new Object[]{getDeclareDescr(declare)})));
            erros.put(declareId, message.toString());
        }
    }

}

/*
 * Validates and submits direct payment tasks for declarations, following the same shape as the
 * declaration service. validatePayData checks organisation and subject first and returns at once
 * if any fail. It then applies the status and amount rules, producing at most one message per
 * declaration. sendTask separates channel-configuration errors, marks the remaining declarations
 * as payment-submitted and builds ZLJK records for them. It then batch-saves them, submits one job
 * per record, and returns error entries followed by success entries.
 */
package kd.taxc.tsate.business.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.IDirectPayService;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * @Description 直连缴款任务
 */
public class DirectPayServiceImpl extends TsateBaseDeclareService implements IDirectPayService {
    private static Log LOGGER = LogFactory.getLog(DirectPayServiceImpl.class);

    @Override
    public Map<Long, String> validatePayData(List<Long> declareIds) {
        Map<Long, String> erros = new HashMap<>(8);
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        validateOrgSubject(declares, erros);
        if (erros.size() > 0) {
            return erros;
        }
        // 校验审核状态、申报状态、缴款状态和应补（退）税额
        validateStatus(declares, erros);
        return erros;
    }

    /**
     * Rules are checked in a fixed order, and the first failing one records a message and skips
     * the rest. A declaration that is both unaudited and undeclared therefore only reports the
     * audit message.
     */
    private void validateStatus(List<DynamicObject> declares, Map<Long, String> erros) {
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            StringBuilder erro = new StringBuilder();
            String billStatus = declare.getString("billstatus");
            BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
            // Only audited declarations, with billstatus "C", may be paid.
            if (!"C".equals(billStatus)) {
                erro.append(ResManager.loadKDString("已审核的申报表才能提交缴款: ", "DirectPayServiceImpl_0", "taxc-tsate-business", new Object[0]))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
                continue;
            }
            // Payment requires declarestatus "declared", meaning the declaration succeeded.
            if (!"declared".equals(declare.getString("declarestatus"))) {
                erro.append(ResManager.loadKDString("只有申报状态为“申报成功”的记录，才能进行缴款操作: ", "DirectPayServiceImpl_2", "taxc-tsate-business", new Object[0]))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
                continue;
            }
            // Only unpaid, payfailed or yypayfailed records may be resubmitted. A record already
            // submitted or paid is rejected.
            if (!"unpaid".equals(declare.getString("paystatus")) && !"payfailed".equals(declare.getString("paystatus")) &&
                    !"yypayfailed".equals(declare.getString("paystatus"))) {
                erro.append(ResManager.loadKDString("只有缴款状态为“未缴款”、“缴款失败”或“预约失败”的记录，才能进行缴款操作: ", "DirectPayServiceImpl_3", "taxc-tsate-business", new Object[0]))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
                continue;
            }
            // The amount due must be strictly positive. For example, 0 or -5 is rejected while
            // 0.01 passes.
            if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                erro.append(ResManager.loadKDString("本期应补（退）税额大于0的记录，才能进行缴款操作: ", "DirectPayServiceImpl_4", "taxc-tsate-business", new Object[0]))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
            }
        }
    }

    @Override
    public boolean support(List<Long> orgIds) {
        // Accepts any organisation list.
        return true;
    }

    @Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds) {
        List<DynamicObject> declars = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declars);
        // 待处理数据
        List<DynamicObject> tobeSend = new ArrayList<>(8);
        // Fills tobeSend with declarations whose channel passes the check and returns the channel
        // failures keyed by declaration id.
        Map<Long, String> erros = validateSupplierConfig(declars, declareSupplers, tobeSend);
        // 待执行数据
        List<DynamicObject> records = new ArrayList<>(8);
        // After this call, tobeSend holds only declarations that were updated without an
        // exception.
        saveDeclareStatusAndRecord(tobeSend, records, declareSupplers, erros);
        // 提交任务队列执行
        List<Map<String, Object>> params = getTaskParams(records);
        JobUtils.submitJobs(params);
        // 组装执行结果
        List<Map<String, Object>> result = new ArrayList<>(8);
        // Errors are listed first, each flagged as failed, followed by every sent id marked as a
        // success.
        for (Map.Entry<Long, String> erro : erros.entrySet()) {
            Long declareId = erro.getKey();
            String erroMsg = erro.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg));
        }
        for (DynamicObject pass : tobeSend) {
            Long declareId = pass.getLong("id");
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "DirectPayServiceImpl_5", "taxc-tsate-business", new Object[0])));
        }
        return result;
    }

    /**
     * 获取任务参数
     *
     * @param records
     * @return
     */
    private List<Map<String, Object>> getTaskParams(List<DynamicObject> records) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject record : records) {
            // String.valueOf turns a null sbbid into the text "null" rather than passing null on.
            String sbbid = String.valueOf(record.getString("sbbid"));
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            // transrc uses the ZLSB key while operationType and key use ZLJK. Unlike declaration
            // jobs, no supplier or relationid is set, and a recordtype of "ZLJK" is added.
            paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId", sbbid);
            paramMap.put("isQuery", false);
            paramMap.put("operationType", ExecuteTypeEnums.ZLJK.getKey());
            paramMap.put("recordtype", "ZLJK");
            paramMap.put("recordid", record.getLong("id"));
            paramMap.put("key", ExecuteTypeEnums.ZLJK.getKey());
            params.add(paramMap);
        }
        return params;
    }

    /**
     * @Param: [declares, records, declareChannels, erros]
     * @return: void
     * @Description: 修改缴款状态和插入执行流水
     */
    private void saveDeclareStatusAndRecord(List<DynamicObject> declares, List<DynamicObject> records, Map<Long, SupplierEnum> declareChannels, Map<Long, String> erros) {
        // 拼接批量更新对象
        for (DynamicObject declare : declares) {
            // Payment fields are changed in memory only. They are written by the batch update
            // after the loop.
            try {
                declare.set("paystatus", "submitted");
                declare.set("paytype", "1");
                declare.set("payer", RequestContext.get().getUserId());
                declare.set("paydate", new Date());
                DynamicObject record = assembleDeclareRecord(declare, "ZLJK");
                records.add(record);
            } catch (Exception e) {
                LOGGER.error("invokeBizSerivce error:" + e);
                // The failed declaration is recorded with its description and exception message,
                // then removed from the list below.
                erros.put(declare.getLong("id"), getDeclareDescr(declare).append(" ").append(e.getMessage()).toString());
            }
        }
        // Failed declarations are removed so they are neither saved nor reported as sent.
        declares.removeIf(declare -> erros.containsKey(declare.getLong("id")));
        // Saves all remaining declarations in one batch under the DIRECTPAY operation.
        DeclarationMainFormBusniess.updateDeclareMainTable(declares, DeclareOperationEnum.DIRECTPAY);
    }

    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        // Four channels support direct payment, a subset of those supported for direct
        // declaration.
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.ZWY);
        sets.add(SupplierEnum.QXY);
        return sets;
    }
}

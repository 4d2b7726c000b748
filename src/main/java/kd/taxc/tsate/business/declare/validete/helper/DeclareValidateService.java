/*
 * Runs the batch pre-declaration checks in a fixed order over a private copy of the declarations.
 * The status check runs first, then the risk check, then the Ccxws check. A record that fails the
 * status or Ccxws check is dropped from the copy, so later steps never see it. The remaining
 * records are grouped by their channel validator, and the data each validator needs is loaded once
 * per group into a shared context map. Finally, each record whose validator method is
 * specialValidTysb gets its extra check. The failure and risk maps, and the channel map, are
 * shared by every step and may be filled or changed along the way.
 */
package kd.taxc.tsate.business.declare.validete.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.business.declare.validete.SupplierDeclareValidateEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 申报表申报校验相关
 * </p>
 */
public class DeclareValidateService {

    /**
     * 申报参数处理,校验失败集合,
     * <记录id, 校验失败消息>
     *
     * @param declares         申报表集合
     * @param declareSuppliers 申报表申报渠道
     * @param failMsgs         <记录id, 校验失败消息>
     * @param riskMsgs         <记录id, 风险消息>
     */
    public static void validateDeclareData(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers, Map<Long, String> failMsgs, Map<Long, String> riskMsgs) {
        // Works on a copy so that removing failed records never shrinks the caller's list.
        List<DynamicObject> declaresCopy = new ArrayList<>(declares);
        //校验申报表状态
        validateStatus(declaresCopy, declareSuppliers, failMsgs);
        // 风险校验
        validateRisk(declaresCopy, riskMsgs);
        //财产行为税申报特殊处理
        specialValidateCcxws(declaresCopy, declareSuppliers, failMsgs);
        // 校验所需的数据，批量查询出来
        Map<String, Object> contextMap = buildDeclareValidateContextMap(declaresCopy, declareSuppliers);
        // 各个渠道特殊逻辑校验方法
        for (DynamicObject declare : declaresCopy) {
            String declareTypeCode = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            // valueOfCode may yield null for an unknown code, and the validator lookup then gets a
            // null declare type.
            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
            //申报参数处理
            Long declareId = declare.getLong("id");
            SupplierEnum supplier = declareSuppliers.get(declareId);
            SupplierDeclareValidateEnum declareValidateEnum = SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(supplier, declareType);
            // Only validators whose configured method is specialValidTysb take part in this loop.
            // Records with no validator are skipped.
            if (declareValidateEnum == null || !"specialValidTysb".equals(declareValidateEnum.getValidateMethod())) {
                continue;
            }
            // The whole context map is passed in. Each service reads the entry stored under its
            // own class name and method key.
            declareValidateEnum.getValidateService().specialValidTysb(declare, declareSuppliers, supplier, declareType, failMsgs, riskMsgs, contextMap);
        }
    }

    /**
     * 构建通用校验方法入参数据，主要是提前将校验过程中所需要的参数统一查询,减少每次校验都查询一遍相同数据
     *
     * @param declares         申报表集合
     * @param declareSuppliers 申报表申报渠道
     * @return <校验服务类名_校验方法, 校验所需数据>
     */
    public static Map<String, Object> buildDeclareValidateContextMap(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers) {
        Map<String, Object> contextMap = new HashMap<>(16);
        // 按照渠道、类型分组，一个渠道、类型查询一次数据给校验服务提供入参数据，减少查询sql执行次数
        Map<SupplierDeclareValidateEnum, List<DynamicObject>> serviceMap = declares.stream().filter(declare -> SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(declareSuppliers.get(declare.getLong("id")), DeclareTypeEnum.valueOfCode(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) != null).collect(Collectors.groupingBy(declare -> SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(declareSuppliers.get(declare.getLong("id")), DeclareTypeEnum.valueOfCode(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare)))));

        for (Map.Entry<SupplierDeclareValidateEnum, List<DynamicObject>> entry : serviceMap.entrySet()) {
            SupplierDeclareValidateEnum validateEnum = entry.getKey();
            List<DynamicObject> declareData = entry.getValue();
            if (validateEnum == null || CollectionUtils.isEmpty(declareData)) {
                continue;
            }
            // The validator builds its data from all records in its group in one call, using the
            // method name to decide what to load.
            Map<String, Object> serviceContextMap = validateEnum.getValidateService().buildValidateContextMap(declareData, validateEnum.getValidateMethod());

            // validateEnum对应的所有数据提供的入参
            if (CollectionUtils.isNotEmpty(declareData)) {
                // The key is the service class name, an underscore and the method name, for
                // example SzyhDeclareValidateService's full class name followed by
                // _specialValidTysb.
                contextMap.put(validateEnum.getValidateService().getClass().getName() + "_" + validateEnum.getValidateMethod(), serviceContextMap);
            }
        }
        return contextMap;

    }

    /**
     * 财产行为税申报特殊处理
     *
     * @param declares        申报表集合
     * @param declareChannels 申报表申报渠道
     * @param failMsgs        <记录id, 校验失败消息>
     */
    private static void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsgs) {
        // A fresh service instance is created for each call.
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.specialValidateCcxws(declares, declareChannels, failMsgs);
        //数据异常就不下一步操作了,下游方法不要去管
        removeIsFailData(declares, failMsgs);
    }

    /**
     * 验证记录状态是否符合条件
     *
     * @param declares        申报表集合
     * @param declareChannels 申报表申报渠道
     * @param failMsg         <记录id, 校验失败消息>
     */
    public static void validateStatus(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsg) {
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.validateStatus(declares, declareChannels, failMsg);
        //数据异常就不下一步操作了,下游方法不要去管
        removeIsFailData(declares, failMsg);
    }

    /**
     * 数据异常直接移除,下游不去管
     *
     * @param declares 申报表集合
     * @param failMsg  <记录id, 校验失败消息>
     */
    private static void removeIsFailData(List<DynamicObject> declares, Map<Long, String> failMsg) {
        // Removing through the iterator needs a mutable list, which the ArrayList copy in
        // validateDeclareData provides.
        Iterator<DynamicObject> iterator = declares.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long id = object.getLong("id");
            // Only a non-blank message counts as a failure. Messages already in the map before
            // this batch also cause removal.
            if (StringUtil.isNotBlank(failMsg.get(id))) {
                iterator.remove();
            }
        }
    }

    /**
     * 验证风险记录
     *
     * @param declares 待申报的报表
     * @param riskMsgs 风险信息集合
     */
    public static void validateRisk(List<DynamicObject> declares, Map<Long, String> riskMsgs) {
        // Risk messages never remove records, so a risky record still goes through every later
        // step.
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.validateRisk(declares, riskMsgs);
    }
}

/*
 * Validates and submits direct declaration tasks. validateDeclareData loads the declarations and
 * checks organisation and subject first, returning at once if any fail. Otherwise it runs
 * channel-based data checks and a popup check, then merges the three per-id message maps into one
 * result list. sendTask splits declarations into errors and a to-send list, marks each to-send
 * declaration as submitted and builds a ZLSB record for it, batch-saves them, then submits one job
 * per record. The error map and to-send list are shared across these steps, and a declaration that
 * throws while saving moves from the list to the map.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.IDirectDeclareService;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.helper.DeclareValidateService;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * @Description 直连 申报任务 
 */
public class DirectDeclareServiceImpl extends TsateBaseDeclareService implements IDirectDeclareService {

    private static Log LOGGER = LogFactory.getLog(DirectDeclareServiceImpl.class);

    /**
     * @param declare 当前的申报
     * @return 关联的通用申报表，没有则为 null
     * @Description 查找关联的通用申报表
     */
    private DynamicObject dealTysbb(DynamicObject declare) {
        // Passes isValidate as false, so only counterparts with billstatus "C" are considered.
        return dealTysbb(declare, false);
    }

    /**
     * @param declare 当前的申报
     * @param isValidate 是否用于校验
     * @return 关联的通用申报表，没有则为 null
     * @Description 查找关联的通用申报表
     */
    private DynamicObject dealTysbb(DynamicObject declare, boolean isValidate) {
        // Any exception is logged and turns into a null return, including the one raised when org
        // is missing, so a failed lookup never aborts the caller.
        try {
            if (declare == null)
                return null;
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            // Left null when validating, so no audit-status condition is built in that case.
            QFilter billstatusFilter = null;
            //校验时不过滤审核状态
            if(!isValidate){
                billstatusFilter=new QFilter("billstatus","=","C");
            }
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            //申报状态不能为已申报
            QFilter declareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            //按当前申报的类型选择要关联的另一种申报类型
            QFilter typeFilter;
            // Looks for the other type of the pair. A qtsf_fsstysbb declaration looks for
            // qtsf_tysbb, and every other type, including qtsf_tysbb, looks for qtsf_fsstysbb.
            if("qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))){
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            }else{
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }
            // The counterpart's period must lie inside the current one. A month inside a quarter's
            // start and end matches, but a period that ends after skssqz does not.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
            // Loads one record with the same org, the counterpart type, a period inside the
            // current one, declaretype not "0", audited unless validating, and declarestatus not
            // "declared".
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter,billstatusFilter,declareStatusQfilter});
            if (tysbDeclare == null)
                return null;
            // 只处理申报渠道为 SZYH 的数据
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            // A counterpart with no channel configured is ignored.
            if (channelObj == null)
                return null;
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            // Only counterparts whose declaration channel number equals the SZYH code are
            // returned. Any other channel yields null.
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber))
                return null;
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("合并处理失败","DirectDeclareServiceImpl_0","taxc-tsate-business",new Object[0]) + "：{}", ExceptionUtil.toString(e));
        }
        return null;
    }

    /**
     * Collects three kinds of messages per declaration id: hard failures, risk reminders and
     * confirm-dialog prompts.
     */
    @Override
    public List<Map<String, Object>> validateDeclareData(List<Long> declareIds) {
        // 根据申报 id ,获取申报记录
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        // 申报校验结果，申报主记录id->校验结果
        Map<Long, String> failMsgs = new HashMap<>(8);
        Map<Long, String> riskMsgs = new HashMap<>(8);
        Map<Long, String> dialogMsgs = new HashMap<>(8);
        // If any declaration fails the organisation and subject check, no data or dialog checks
        // run and only those failures come back.
        validateOrgSubject(declares, failMsgs);
        if (failMsgs.size() > 0) {
            return getValidateResult(failMsgs, riskMsgs, dialogMsgs);
        }
        //申报渠道
        Map<Long, SupplierEnum> declareChannels = TsateChannelBusiness.getDeclareChannelByData(declares);
        //申报数据校验 报错和提醒
        DeclareValidateService.validateDeclareData(declares, declareChannels, failMsgs, riskMsgs);
        //弹窗校验
        validateDialog(declares, dialogMsgs);
        return getValidateResult(failMsgs, riskMsgs, dialogMsgs);
    }

    /**
     * @Param: [failMsgs, riskMsgs, dialogMsgs]
     * @return: java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     * @Description: 获取返回参数
     */
    private List<Map<String, Object>> getValidateResult(Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<Long, String> dialogMsgs) {
        // Each id that appears in any of the three maps gets exactly one result map. Order follows
        // HashSet iteration, not the input order.
        List<Map<String, Object>> validateInfos = new ArrayList<>(8);
        Set<Long> notifyDeclareId = new HashSet<>(8);
        notifyDeclareId.addAll(failMsgs.keySet());
        notifyDeclareId.addAll(riskMsgs.keySet());
        notifyDeclareId.addAll(dialogMsgs.keySet());
        for (Long declareId : notifyDeclareId) {
            Map<String, Object> info = new HashMap<>(8);
            boolean isfail = false;
            boolean isrisk = false;
            boolean isdialog = false;
            // A message key is present only for the categories that flagged this id. The three
            // boolean flags are always set.
            if (failMsgs.containsKey(declareId)) {
                isfail = true;
                info.put("failmsg", removeSeparator(failMsgs.get(declareId)));
            }
            if (riskMsgs.containsKey(declareId)) {
                isrisk = true;
                info.put("riskmsg", removeSeparator(riskMsgs.get(declareId)));
            }
            if (dialogMsgs.containsKey(declareId)) {
                isdialog = true;
                info.put("dialogmsg", removeSeparator(dialogMsgs.get(declareId)));
            }
            info.put("isfail", isfail);
            info.put("isrisk", isrisk);
            info.put("isdialog", isdialog);
            info.put("sbbid", declareId);
            validateInfos.add(info);
        }
        return validateInfos;
    }

    /**
     * @return java.lang.String
     * @Description 去掉行分割符
     * @Param [str]
     */
    private String removeSeparator(String str) {
        // Strips every occurrence of the platform line separator, so multi-line messages become
        // one line.
        return str.replaceAll(System.lineSeparator(), "");
    }

    /**
     * @Param: [declares, dialogMsgs]
     * @return: void
     * @Description: 增加弹窗校验
     */
    private void validateDialog(List<DynamicObject> declares, Map<Long, String> dialogMsgs) {
        // Declarations with existing popup data get a confirmation prompt prefixed with their
        // description. The rest get no dialog entry.
        List<Long> ids = declares.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        List<Long> tobeSetList = TasteDeclarePopupBusiness.querySbbIdsWithPopup(ids);
        Set<Long> tobeSetIds = new HashSet<>(8);
        tobeSetIds.addAll(tobeSetList);
        // 判断申报已有提醒 则 放入提醒弹窗。
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            if (tobeSetIds.contains(declareId)) {
                StringBuilder dialogMsg = new StringBuilder();
                dialogMsg.append(getDeclareDescr(declare)).append(ResManager.loadKDString(" 未配置税局反馈信息可能导致申报失败，确认继续申报吗？", "DirectDeclareServiceImpl_8", "taxc-tsate-business", new Object[0]));
                dialogMsgs.put(declareId, dialogMsg.toString());
            }
        }
    }

    @Override
    public boolean support(List<Long> orgIds) {
        // Accepts any organisation list, including an empty one.
        return true;
    }

    @Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds) {
        // Entry point for direct submission. Declarations that fail channel configuration go
        // straight to the error map and never reach tobeSend.
        List<DynamicObject> declars = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        //所有申报渠道
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declars);
        // 待处理数据
        List<DynamicObject> tobeSend = new ArrayList<>(8);
        //申报渠道校验
        Map<Long, String> erros = validateSupplierConfig(declars, declareSupplers, tobeSend);
        // 待执行数据
        List<DynamicObject> records = new ArrayList<>(8);
        List<DynamicObject> relationRecords = new ArrayList<>(8);
        Map<Long, Long> relationRecordIds = new HashMap<>(8);
        //修改申报记录状态，并保存执行数据
        saveDeclareStatusAndRecord(tobeSend, records, relationRecords, relationRecordIds, declareSupplers, erros);
        // 提交任务队列执行
        List<Map<String, Object>> params = getTaskParams(records, relationRecordIds);
        JobUtils.submitJobs(params);
        // 组装执行结果
        List<Map<String, Object>> result = new ArrayList<>(8);
        // Failed ids are listed first, each flagged as an error with its message, followed by
        // every sent id with the success text.
        for (Map.Entry<Long, String> erro : erros.entrySet()) {
            Long declareId = erro.getKey();
            String erroMsg = erro.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg));
        }
        for (DynamicObject pass : tobeSend) {
            Long declareId = pass.getLong("id");
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "DirectDeclareServiceImpl_7", "taxc-tsate-business", new Object[0])));
        }
        return result;
    }

    /**
     * 按单个申报 id 提交直连申报任务
     *
     * @param sbbid
     * @return
     */
    public static List<Map<String, Object>> sendTaskBusines(String sbbid) {
        // Wraps one id in a list. A non-numeric sbbid throws NumberFormatException from
        // Long.parseLong before anything is loaded.
        return new DirectDeclareServiceImpl().sendTask(Collections.singletonList(Long.parseLong(sbbid)));
    }

    /**
     * @Param: [declares, records, relationRecords, relationDeclareIds, declareSuppliers, erros]
     * @return: void
     * @Description: 修改申报状态和插入执行流水
     */
    private void saveDeclareStatusAndRecord(List<DynamicObject> declares, List<DynamicObject> records, List<DynamicObject> relationRecords,
                                            Map<Long, Long> relationDeclareIds, Map<Long, SupplierEnum> declareSuppliers, Map<Long, String> erros) {
        // Gathers main declarations and their paired counterparts so both are written in a single
        // batch update at the end.
        List<DynamicObject> declarsFull = new ArrayList<>(8);
        List<DynamicObject> tysbObjs = new ArrayList<>();
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            try {
                // These changes are only in memory until updateDeclareMainTable runs after the
                // loop.
                declare.set("declarestatus", "submitted");
                declare.set("declaremethod", "1");
                declare.set("declarer", RequestContext.get().getUserId());
                declare.set("sbrq", new Date());
                SupplierEnum supplier = declareSuppliers.get(declareId);
                // 处理关联的通用申报表
                if (("qtsf_tysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare)) || "qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) && SupplierEnum.SZYH == supplier) {
                    DynamicObject tysbbDeclare = dealTysbb(declare);
                    if (tysbbDeclare != null) {
                        tysbbDeclare.set("declarestatus", "submitted");
                        tysbbDeclare.set("declaretype", "1");
                        tysbbDeclare.set("declarer", RequestContext.get().getUserId());
                        tysbbDeclare.set("sbrq", new Date());
                        tysbObjs.add(tysbbDeclare);
                        DynamicObject tysbRecord = assembleDeclareRecord(tysbbDeclare, "ZLSB");
                        relationRecords.add(tysbRecord);
                        // Maps the main declaration id to the counterpart id. getTaskParams reads
                        // this to add relationid.
                        relationDeclareIds.put(declareId, tysbbDeclare.getLong("id"));
                    }
                }
                DynamicObject record = assembleDeclareRecord(declare, "ZLSB");
                records.add(record);
                declarsFull.add(declare);
            } catch (Exception e) {
                LOGGER.error("invokeBizSerivce error:{}", ExceptionUtil.toString(e));
                // The error message is the declaration description, a space, then the exception
                // message.
                erros.put(declareId, getDeclareDescr(declare).append(" ").append(e.getMessage()).toString());
            }
        }
        // Drops failed declarations from the caller's list so sendTask does not report them as
        // successes.
        declares.removeIf(declare -> erros.containsKey(declare.getLong("id")));
        declarsFull.addAll(tysbObjs);
        // Saves main and paired declarations together under the DIRECTDECLARE operation.
        DeclarationMainFormBusniess.updateDeclareMainTable(declarsFull, DeclareOperationEnum.DIRECTDECLARE);
    }

    /**
     * 获取任务参数
     *
     * @param records
     * @param declareRelationId
     * @return
     */
    private List<Map<String, Object>> getTaskParams(List<DynamicObject> records,
                                                    Map<Long, Long> declareRelationId) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject record : records) {
            // sbbid is read as text and parsed to Long to look up the pairing map. A non-numeric
            // value would throw here.
            String sbbid = record.getString("sbbid");
            Map<String, Object> paramMap = new HashMap<>();
            // Random UUID with the dashes removed, giving a 32-character hex message id for each
            // job.
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId", sbbid);
            paramMap.put("isQuery", false);
            paramMap.put("operationType", ExecuteTypeEnums.ZLSB.getKey());
            Long recordId = record.getLong("id");
            paramMap.put("recordid", recordId);
            paramMap.put("key", ExecuteTypeEnums.ZLSB.getKey());
            // The supplier is taken from the record's channel field, not from the channel map
            // resolved in sendTask.
            paramMap.put("supplier", record.get("channel"));
            if (declareRelationId.containsKey(Long.parseLong(sbbid))) {
                paramMap.put("relationid", declareRelationId.get(Long.parseLong(sbbid)));
            }
            params.add(paramMap);
        }
        return params;
    }

    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        // Eight channels are supported for direct declaration.
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.SZYH);
        sets.add(SupplierEnum.CLOUDCC);
        sets.add(SupplierEnum.ZWY);
        sets.add(SupplierEnum.GZDZSJ);
        sets.add(SupplierEnum.HBDZSJ);
        sets.add(SupplierEnum.QXY);
        return sets;
    }

    /**
     * @param declareIds
     * @param status
     * @Description 弹窗已读未读状态修改
     */
    public void setDialogStatus(List<Long> declareIds, String status) {
        // An unknown status code maps to null, and in that case nothing is updated.
        PoppupStatusEnum statusEnum = PoppupStatusEnum.valueOfCode(status);
        if (statusEnum != null) {
            TasteDeclarePopupBusiness.updatePopupDataStatusBySbbids(declareIds, statusEnum);
        }
    }
}

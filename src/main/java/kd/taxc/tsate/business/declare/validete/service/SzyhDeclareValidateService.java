/*
 * Validates declarations that go through the SZYH channel and checks them together with their
 * counterpart general declaration. For a given declaration it queries one counterpart in the same
 * organization whose period lies inside the declaration's period and which is not yet declared. It
 * keeps that counterpart only if its declare channel number is SZYH. If the counterpart is not
 * audited, a failure is recorded against it and checking stops. Otherwise the counterpart is
 * registered under SZYH in the shared channel map and goes through the inherited status and risk
 * checks. Query errors are logged, and the counterpart is then treated as absent.
 */
package kd.taxc.tsate.business.declare.validete.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * <p>
 * 申报校验服务接口
 * SZYH渠道申报校验：校验是否有对应的通用申报表，有则对通用申报表一并校验
 * </p>
 */
public class SzyhDeclareValidateService extends AbstractDeclareValidateService {

    private static Log LOGGER = LogFactory.getLog(SzyhDeclareValidateService.class);


    /**
     * 查询与正常申报表对应的通用申报表，并对其校验审核状态、申报状态与风险
     *
     * @param declare          正常申报表信息
     * @param declareSuppliers 申报表申报渠道
     * @param supplier         申报渠道
     * @param declareType      申报类型
     * @param failMsgs         <记录id, 校验失败消息>
     * @param riskMsgs         <记录id, 风险消息>
     * @param context          校验所需的数据
     */
    @Override
    public void specialValidTysb(DynamicObject declare, Map<Long, SupplierEnum> declareSuppliers, SupplierEnum supplier, DeclareTypeEnum declareType, Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<String, Object> context) {
        // The audit filter is left off on purpose, so that an unaudited counterpart is still found
        // and reported instead of silently skipped.
        DynamicObject tysbbDeclare = getTysbDataWithOutBillStatus(declare);
        // 通用申报表校验
        if (tysbbDeclare != null) {
            // 校验回显合并申报的通用申报表
            if (validateTysbNotAudit(tysbbDeclare, failMsgs)) {
                // 通用申报表异常，则正常申报表也不申报了
                return;
            }
            // 校验通用申报表
            declareSuppliers.put(tysbbDeclare.getLong("id"), SupplierEnum.SZYH);
            // The counterpart's id is put into the shared channel map just before this line so the
            // status check can resolve its channel. The entry stays there for the rest of the
            // caller's loop.
            validateStatus(Collections.singletonList(tysbbDeclare), declareSuppliers, failMsgs);
            // 风险校验
            validateRisk(Collections.singletonList(tysbbDeclare), riskMsgs);
        }
    }

    /**
     * 构建合并申报表校验数据context返回，不需要构建
     *
     * @param declares 申报表集合
     * @return 空map
     */
    public Map<String, Object> buildValidateContextMap(List<DynamicObject> declares) {
        // 不需要构建
        return new HashMap<>(16);
    }

    /**
     * 获取当前组织下对应的通用申报表数据（不限审核状态）
     *
     * @param declare 正常申报表信息
     * @return 通用申报表，无则返回null
     */
    private DynamicObject getTysbDataWithOutBillStatus(DynamicObject declare) {
        return dealTysbb(declare, true);
    }

    /**
     * 获取当前组织下对应的通用申报表数据，仅返回申报渠道为SZYH的数据
     *
     * @param declare    正常申报表信息
     * @param isValidate 为true时不过滤审核状态
     * @return 通用申报表，无或查询失败时返回null
     */
    private DynamicObject dealTysbb(DynamicObject declare, boolean isValidate) {
        try {
            // A null declaration has no counterpart.
            if (declare == null) {
                return null;
            }
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            // A declaration without an organization throws here. The catch below turns that into a
            // null result.
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            //校验的时候，不校验是否审核通过，申报的时候需要校验审核通过
            QFilter billstatusFilter = null;
            // When isValidate is false, only audited (billstatus C) counterparts match. When it is
            // true, this filter stays null.
            if (!isValidate) {
                billstatusFilter = new QFilter("billstatus", "=", "C");
            }
            // 排除申报类型为0的数据
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            // 已申报的申报数据，不进入merge
            QFilter declareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            // 两种类型
            QFilter typeFilter;
            // 正常申报表查询通用申报表
            if("qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))){
                // The query looks for the opposite type. A qtsf_fsstysbb declaration looks for a
                // qtsf_tysbb counterpart, and any other type looks for a qtsf_fsstysbb one.
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            }else {
                // 通用申报表查询正常申报表
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }
            // The counterpart must start no earlier than skssqq and end no later than skssqz. A
            // monthly counterpart inside a quarterly declaration's period matches, but one that
            // starts before the quarter does not.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle(
                    "tsate_declare_query_list",
                    MetadataUtil.getAllFieldString("tsate_declare_query_list"),
                    new QFilter[]{qFilter, typeFilter,skssqqzFilter, declareTypeQfilter, billstatusFilter, declareStatusQfilter});
            if (tysbDeclare == null) {
                return null;
            }
            // The channel is stored apart from the declaration, so it is fetched by the
            // counterpart's id. When no channel is found, the counterpart counts as absent.
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            // A counterpart on any other channel falls through to the null return, so it is
            // neither merged nor checked.
            if (SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return tysbDeclare;
            }
        } catch (Exception e) {
            // Any failure in the query or channel lookup is logged and returns null, so validation
            // of the original declaration goes on without a counterpart.
            LOGGER.error(ResManager.loadKDString("合并处理失败", "SzyhDeclareValidateService_0", "taxc-tsate-business", new Object[0]) + "：{}", ExceptionUtil.toString(e));
        }
        return null;
    }

    /**
     * 校验回显合并申报的通用申报表
     *
     * @param tysbbDeclare 回显合并申报的通用申报表
     * @param failMsgs     <数据id，异常信息>
     * @return 未审核时返回true
     */
    private boolean validateTysbNotAudit(DynamicObject tysbbDeclare, Map<Long, String> failMsgs) {
        // 非审核状态，不可申报
        if (!"C".equals(tysbbDeclare.getString("billstatus"))) {
            // The message reads: organization name, the unaudited text, the type name, the bill
            // number, then the cannot-merge text. An unknown type code leaves typeName null, which
            // StringBuilder writes as "null".
            String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(tysbbDeclare);
            String orgName = tysbbDeclare.getString("org.name");
            String billNo = tysbbDeclare.getString("billno");
            String typeName = null;
            DeclareTypeEnum typeEnum = DeclareTypeEnum.valueOfCode(type);
            if (typeEnum != null) {
                typeName = typeEnum.getName();
            }
            StringBuilder erroMsg = new StringBuilder();
            erroMsg.append(orgName).append(ResManager.loadKDString("存在未审核的", "SzyhDeclareValidateService_1", "taxc-tsate-business", new Object[0])).append(typeName).append(billNo).append("，")
                    .append(ResManager.loadKDString("无法合并提交申报，请检查。", "SzyhDeclareValidateService_2", "taxc-tsate-business", new Object[0]));
            // The failure is keyed by the counterpart's id, not the original declaration's. The
            // true return makes specialValidTysb stop before the status and risk checks.
            failMsgs.put(tysbbDeclare.getLong("id"), erroMsg.toString());
            return true;
        }
        return false;
    }
}

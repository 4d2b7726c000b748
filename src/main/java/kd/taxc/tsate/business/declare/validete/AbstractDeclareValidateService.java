/*
 * Runs pre-submission checks on tax declaration records, writing failure text into failMsgs maps
 * keyed by declaration id and confirmation prompts into riskMsgs. The general-declaration check
 * works in two steps. First, buildValidateContextMap loads, in batch for all declarations, each
 * organisation's general-declaration entries and each declaration's form rows. Then
 * specialValidTysb reads those cached maps back from a context map, one declaration at a time. The
 * property-and-behaviour-tax check follows the same pattern: getOtherTaxInfo loads enable flags,
 * tax types and detail flags once before the loop. The status, risk and description helpers use
 * only fields of the declaration record itself.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateTysbbBussniess;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.enums.SupplierTysbbSupportTaxTypeEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

public class AbstractDeclareValidateService {

    /**
     * Key under which the map from organisation id to its general-declaration entry collection is
     * stored in the context.
     */
    private static final String TYSB_INFO = "tysbInfo";
    /**
     * Key for the map from declaration id to that declaration's form rows.
     */
    private static final String TYSB_SBB_INFO = "tysbSbbInfo";
    private static final String ORG_ID = "org.id";

    /**
     * Method name that triggers preloading in buildValidateContextMap; it equals the name of
     * specialValidTysb.
     */
    private static final String TYSB_METHOD_NAME = "specialValidTysb";

    /**
     * 构建校验上下文map
     * @param declares 申报主表数据
     * @param validateMethod 校验方法名称
     * @return context
     */
    public Map<String, Object> buildValidateContextMap(List<DynamicObject> declares, String validateMethod) {
        // Any other method name yields this empty map, so only the general-declaration check gets
        // preloaded data.
        Map<String, Object> validateContextMap = new HashMap<>(16);
        // 通用申报特殊校验方法
        if (TYSB_METHOD_NAME.equals(validateMethod)) {
            Map<Long, Object> tysbInfoMap = new HashMap<>(16);
            // One batch query covers the organisations of all given declarations. A failed result
            // is turned into an exception carrying the localized prefix on the next line, so
            // nothing below runs on failure.
            TaxResult<List<DynamicObject>> tysbTaxResult = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(getIdList(ORG_ID, declares));
            ServiceHelperBaseUtils.checkTaxResultAndThrowEx(tysbTaxResult, ResManager.loadKDString("申报校验时调用获取通用申报信息接口失败:", "AbstractDeclareValidateService_0", "taxc-tsate-business"));
            List<DynamicObject> data = tysbTaxResult.getData();
            // If two rows share an organisation id, the later row's entry collection replaces the
            // earlier one.
            for (DynamicObject datum : data) {
                // 以组织id作为key缓存通用申报信息
                tysbInfoMap.put(datum.getLong("orgid.id"), datum.getDynamicObjectCollection("qtsfentity"));
            }
            validateContextMap.put(TYSB_INFO, tysbInfoMap);
            // 获取通用申报对应的申报表信息
            validateContextMap.put(TYSB_SBB_INFO, TsateTysbbBussniess.getTysbbInfoBySbbIds(getIdList("id", declares)));
        }
        return validateContextMap;
    }

    /**
     * 通用申报特殊校验
     * @param declare 申报主表数据
     * @param declareSuppliers  key:declareId
     * @param supplier 服务商
     * @param declareType 申报类型
     * @param failMsgs key:declareId
     * @param riskMsgs key:declareId
     * @param context 校验上下文
     */
    public void specialValidTysb(DynamicObject declare, Map<Long, SupplierEnum> declareSuppliers, SupplierEnum supplier, DeclareTypeEnum declareType, Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<String, Object> context) {
        // Rules are applied in order and the method returns at the first early failure. Only the
        // period comparison at the end can write several times.
        long declareId = declare.getLong("id");
        String orgName = declare.getString("org.name");
        long orgId = declare.getLong("org.id");
        // The context must hold, under the runtime class name joined to the method name by an
        // underscore, a map shaped like the one buildValidateContextMap returns. For a subclass
        // the key uses the subclass name.
        Map<String, Object> tysbValidateData =(Map<String, Object>) context.get(getClass().getName() + '_' + TYSB_METHOD_NAME);

        // 缓存的申报表信息
        Map<Long, List<DynamicObject>> tysbSbbInfo =(Map<Long, List<DynamicObject>>) tysbValidateData.get(TYSB_SBB_INFO);

        // A null result means this supplier and declaration type have no supported item list, so
        // the declaration is not checked at all.
        SupplierTysbbSupportTaxTypeEnum supportTaxTypeEnum = SupplierTysbbSupportTaxTypeEnum.getTysbbSupportTaxBySupplierAndDeclareType(supplier, declareType);
        if (supportTaxTypeEnum == null) {
            // 服务商与申报类型 不在允许区间
            return;
        }
        List<String> supportDeclareType = supportTaxTypeEnum.getTaxTypes();
        List<DynamicObject> tysbSbbInfoObjects = tysbSbbInfo.get(declareId);
        // No form rows for this declaration means there is nothing to compare, so it passes.
        if (CollectionUtils.isEmpty(tysbSbbInfoObjects)) {
            // 该申报无申报表信息
            return;
        }
        // 该申报包含的申报表
        List<String> sbbZspmNames = tysbSbbInfoObjects.stream().map(obj -> obj.getString("zspm")).collect(Collectors.toList());
        // 校验申报表的税种/品目是否在申报类型允许列表中
        if (!supportDeclareType.containsAll(sbbZspmNames)){
            // Any form item outside the supported list fails the declaration with the
            // supplier-specific message, formatted with the organisation name. The period
            // comparison is then skipped.
            failMsgs.put(declareId, String.format(supportTaxTypeEnum.getFailMsg(), orgName));
            return;
        }
        // 校验申报中包含的申报表税种品目与通用申报中对应区间的数据是否一致
        Map<Long, DynamicObjectCollection> tysbInfo = (Map<Long, DynamicObjectCollection>) tysbValidateData.get(TYSB_INFO);
        DynamicObjectCollection tysbInfoObjects = tysbInfo.get(orgId);
        // 申报表按所属期起止日期分组
        Map<String, List<DynamicObject>> groupBySq = tysbSbbInfoObjects.stream().collect(Collectors.groupingBy(obj -> DateUtils.format(obj.getDate("startdate")) + ',' +  DateUtils.format(obj.getDate("enddate"))));
        for (Map.Entry<String, List<DynamicObject>> entry : groupBySq.entrySet()) {
            String dateSplicing = entry.getKey();
            String[] dateStrings = dateSplicing.split(",");
            // 开始时间
            Date skssqq = DateUtils.stringToDate(dateStrings[0]);
            // 结束时间
            Date skssqz = DateUtils.stringToDate(dateStrings[1]);
            // 申报表中申报的税种/品目
            List<String> sbbZspmName = entry.getValue().stream().map(obj -> obj.getString("zspm")).collect(Collectors.toList());
            // 税期类型
            TaxPeriodType taxLimit = DateUtils.getTaxLimit3(skssqq, skssqz);
            // 通用申报中该区间应该申报的税种/品目
            List<String> zspmNames = new ArrayList<>(8);
            // Collects the supported items that the organisation's general-declaration entries
            // require for this period. An entry counts only if its period type matches the type
            // derived from the period bounds and its effective range covers the whole period.
            for (DynamicObject infoObject : tysbInfoObjects) {
                // 通用申报起始时间
                Date startDate = infoObject.getDate("effectivestart");
                // 通用申报结束时间
                Date endDate = infoObject.getDate("effectiveend");
                // 通用申报税期类型
                String taxPeriod = infoObject.getString("taxperiod");
                // The stored value count is treated as the single-period code, so it can match a
                // derived single-period type.
                if ("count".equals(taxPeriod)) {
                    taxPeriod = TaxPeriodType.SINGLE.getCode();
                }

                // 通用申报税种品目名称
                String zspmName = infoObject.getString("collectrate.name");
                // A null derived period type matches no entry, which leaves the required list
                // empty and lets the group pass.
                if (taxLimit != null && taxLimit.getCode().equals(taxPeriod) && supportDeclareType.contains(zspmName)) {
                    // 取交集
                    Date[] intersectionDate = DateUtils.getIntersectionDate(skssqq, skssqz, startDate, endDate);
                    // The intersection equals the period only when the effective range fully
                    // contains it. For example, a period that extends past the effective end gives
                    // a shorter intersection, so the item is not added as required.
                    if (intersectionDate != null && intersectionDate[0] != null && intersectionDate[1] != null
                            && intersectionDate[0].compareTo(skssqq) == 0
                            && intersectionDate[1].compareTo(skssqz) == 0) {
                        // 该申报表对应的申报所属期存在通用申报信息
                        zspmNames.add(zspmName);
                    }
                }
            }
            // Fails when a required item is missing from this group's forms. Extra form items are
            // allowed here, since they already passed the supported-list check.
            if (!sbbZspmName.containsAll(zspmNames)) {
                // The message lists the union of submitted and required items with duplicates
                // removed. Names appear in the set's iteration order, not the input order.
                Set<String> errorZspms = new HashSet<>(16);
                // 申报表中的税种/品目
                errorZspms.addAll(sbbZspmName);
                // 通用申报中应申报的税种/品目
                errorZspms.addAll(zspmNames);
                StringBuilder builder = new StringBuilder();
                for (String name : errorZspms) {
                    builder.append(name).append("、");
                }
                // Drops the separator appended after the last name. The set is never empty here,
                // because zspmNames holds at least one item not found in sbbZspmName.
                builder.deleteCharAt(builder.length() - 1)
                        .append(String.format(ResManager.loadKDString("需一同申报，请调整申报表后再申报：%s不符合。", "AbstractDeclareValidateService_1", "taxc-tsate-business"), orgName));
                // A later failing period group replaces an earlier group's message for the same
                // declaration.
                failMsgs.put(declareId, builder.toString());
            }
        }
    }


    /**
     * 财产和行为税申报特殊校验
     *
     * @param declares        申报主表数据
     * @param declareChannels 申报渠道
     * @param failMsgs        失败信息
     */
    public void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels,
                                                    Map<Long, String> failMsgs) {
        // These three maps are filled once for the whole batch and shared by every declaration's
        // check.
        Map<Long, Boolean> statusMap = new HashMap<>(16);
        Map<String, Set<String>> taxTypesMap = new HashMap<>(16);
        Map<String, Boolean> isDetailMap = new HashMap<>(16);
        // 查询其他税种信息
        getOtherTaxInfo(declares, statusMap, taxTypesMap, isDetailMap);
        for (DynamicObject declare : declares) {
            // 申报类型
            String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            // 申报id
            Long declareId = declare.getLong("id");
            StringBuilder failMsg = new StringBuilder();
            // 财产和行为税申报校验
            if ("ccxws".equals(type)) {
                TsateCcxwsBussiness.declareValidate(failMsg, declare, statusMap, taxTypesMap, isDetailMap, declareChannels);
                // A message is recorded only if the check appended text to failMsg.
                if (failMsg.length() > 0) {
                    failMsgs.put(declareId, failMsg.toString());
                }
            }
        }
    }

    /**
     * 获取组织的关联其他税种
     *
     * @param declareDyns 申报主表数据
     * @param taxEnableMap map：组织id-是否开启其他税种
     * @param taxTypesMap  map：申报id-税种列表
     * @param isDetailMap  map：申报id-是否明细申报
     */
    private void getOtherTaxInfo(List<DynamicObject> declareDyns, Map<Long, Boolean> taxEnableMap, Map<String, Set<String>> taxTypesMap, Map<String, Boolean> isDetailMap) {
        // An organisation id is null when a declaration's org field is neither a record nor a
        // Long; see getPropertyIdFromDeclare.
        List<Long> orgIds = new ArrayList<>(8);
        List<String> declareIds = new ArrayList<>(8);
        for (DynamicObject dyn : declareDyns) {
            orgIds.add(getPropertyIdFromDeclare(dyn, "org"));
            declareIds.add(dyn.getString("id"));
        }
        // Enable status for fcs and cztdsys is fetched in a single call. Each result is merged
        // into the caller's map with putAll, so existing entries there are kept unless
        // overwritten.
        taxEnableMap.putAll(BastaxTaxorgBusiness.queryTaxTypesEnableStatus(orgIds, "fcs,cztdsys"));
        taxTypesMap.putAll(TsateCcxwsBussiness.queryCcxwsSbbTaxType(declareIds));
        isDetailMap.putAll(TsateCcxwsBussiness.queryCcxwsIsDetailDeclare(declareIds));
    }

    /**
     * 批量获取指定属性的值
     * @param idKey 属性名
     * @param declares 申报主表数据
     * @return 属性值列表
     */
    public static List<Long> getIdList(String idKey, List<DynamicObject> declares){
        // Empty input returns a new empty list without streaming.
        if (CollectionUtils.isEmpty(declares)) {
            return new ArrayList<>();
        }
        // Order follows the input declarations, and duplicate ids are kept.
        return declares.stream().map(declare -> declare.getLong(idKey)).collect(Collectors.toList());
    }

    /**
     * Checks bill status, filing status and pay date for each declaration. Each status failure
     * continues to the next record and the pay-date check is last, so at most one message is
     * written per declaration.
     */
    public void validateStatus(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsg) {
        for (DynamicObject declare : declares) {
            StringBuilder erroMsg = new StringBuilder();
            Long declareId = declare.getLong("id");
            String billStatus = declare.getString("billstatus");
            SupplierEnum supplier = declareChannels.get(declareId);
            //目前仅支持已审核状态的数据
            if (!"C".equals(billStatus)) {
                erroMsg.append(ResManager.loadKDString("已审核的申报表才能提交申报: ", "AbstractDeclareValidateService_2", "taxc-tsate-business"))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                failMsg.put(declareId, erroMsg.toString());
                // 当前单据只需返回一种异常
                continue;
            }
            //SZYH 服务商，只有“申报状态” 为“未申报”、“申报失败”或“已提交待申报”才能进入
            if (SupplierEnum.SZYH == supplier) {
                // SZYH also accepts submitted records, which the else branch below rejects for
                // other suppliers.
                if(!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus")) && !"submitted".equals(declare.getString("declarestatus"))) {
                    erroMsg.append(ResManager.loadKDString("只有申报状态为“未申报”、“申报失败”或“已提交待申报”的记录，才能进行申报操作: ", "AbstractDeclareValidateService_4", "taxc-tsate-business"))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                    failMsg.put(declareId, erroMsg.toString());
                    // 当前单据只需返回一种异常
                    continue;
                }
            } else {
                // 其他供应商 只需状态不为未申报或申报失败则不能提交
                if(!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                    erroMsg.append(ResManager.loadKDString("只有申报状态为“未申报”或“申报失败”的记录，才能进行申报操作: ", "AbstractDeclareValidateService_5", "taxc-tsate-business"))
                            .append(getDeclareDescr(declare))
                            .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                    failMsg.put(declareId, erroMsg.toString());
                    // 当前单据只需返回一种异常
                    continue;
                }
            }
            //直连申报的提交日期不能大于预约缴款日期
            Date payDate = declare.getDate("paydate");
            // Applies only to pay type 2 with a pay date set.
            if ("2".equals(declare.getString("paytype")) && payDate != null) {
                //小于当前日期时不让申报
                boolean isbefore = payDate.compareTo(DateUtils.stringToDate(DateUtils.format(new Date()), "yyyy-MM-dd")) < 0;
                if (isbefore) {
                    erroMsg.append(ResManager.loadKDString("直连申报日期不能大于预约缴款日期: ", "AbstractDeclareValidateService_6", "taxc-tsate-business"))
                            .append(getDeclareDescr(declare))
                            .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                    failMsg.put(declareId, erroMsg.toString());
                }
            }
        }
    }

    /**
     * Abnormal risk content produces a confirmation prompt in riskMsgs, not a failure; any other
     * value leaves no entry.
     */
    public void validateRisk(List<DynamicObject> declares, Map<Long, String> riskMsgs) {
        for (DynamicObject declare : declares) {
            String riskstatus = declare.getString("riskcontent");
            Long declareId = declare.getLong("id");
            if ("abnormal".equals(riskstatus)) {
                StringBuilder riskMsg = new StringBuilder();
                riskMsg.append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 风险提示异常，确定继续申报吗?", "AbstractDeclareValidateService_7", "taxc-tsate-business"));
                riskMsgs.put(declareId, riskMsg.toString());
            }
        }
    }
    /**
     * Builds the description shared by all status and risk messages: taxpayer name, period start
     * to end, and declaration type name. Dates are formatted with yyyymmddChinese.
     */
    protected StringBuilder getDeclareDescr(DynamicObject declare) {
        String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        String typeName = DeclareTypeEnum.valueOfCode(type).getName();
        String skssqq = DateUtils.format(declare.getDate("skssqq"), new DateUtils().yyyymmddChinese());
        String skssqz = DateUtils.format(declare.getDate("skssqz"), new DateUtils().yyyymmddChinese());
        String orgName = declare.getString("nsrmc");
        // %s %s 至 %s %s
        String template = ResManager.loadKDString("%s %s 至 %s %s", "AbstractDeclareValidateService_8", "taxc-tsate-business");
        StringBuilder descr = new StringBuilder(String.format(template, orgName, skssqq, skssqz, typeName));
        return descr;
    }

    /**
     * Returns the id whether the property holds a referenced record or a raw Long. Anything else,
     * including an unset property, gives null.
     */
    protected Long getPropertyIdFromDeclare(DynamicObject declareMain, String property) {
        Object data = declareMain.get(property);
        if (data instanceof DynamicObject) {
            return declareMain.getLong(property + ".id");
        } else if (data instanceof Long) {
            return (Long) data;
        } else {
            return null;
        }
    }
}

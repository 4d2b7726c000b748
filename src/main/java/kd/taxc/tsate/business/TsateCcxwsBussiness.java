/*
 * Checks whether ccxws-type declaration forms can be sent through a direct channel, and expands
 * one declaration task into per-tax task parameters. The query helpers read tcret_ccxws_zb_hb (tax
 * types, sm and period dates per sbbid) and tcret_declare_main (detail flag) into maps keyed by
 * the form id as a string. declareValidate expects maps keyed the same way. It runs
 * validateIsImport and then validateSupportTaxcType, appending a localized reason to the shared
 * StringBuilder and returning false at the first rule that fails. The two
 * getTaskParamByDeclareMain variants call queryCcxwsSbbTaxType2 and rewrite the caller's
 * taskParams map in place, so that map's contents after the call depend on which taxes the loop
 * visited.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.enums.CcxwsSplitTypeEnums;
import kd.taxc.tsate.business.enums.CcxwsSupportTypeEnums;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

public class TsateCcxwsBussiness {

    private static final String DATA_TYPE = "datatype";

    private static final String ID = "id";

    private static final String SBB_ID = "sbbid";

    private static final String DECLARE_TYPE = "declaretype";

    /**
     * Supplier codes, held as strings, that get one task per FCS or CZTDSYS tax; any other
     * channelnumber gets a single merged task without taxtype.
     */
    private static final List<String> FCTD_SPLIT_CHANNEL_NUMBERS;

    /**
     * Suppliers whose forms containing a CZFZTDS tax type must be detail declarations according to
     * isDetailMap.
     */
    private static final List<SupplierEnum> NEEDS_DETAIL_DECLARE_SUPPLIER;

    /**
     * Suppliers for which a form holding exactly one type, that type being in CZFZTDS, is refused
     * unless the org's statusMap switch is explicitly false.
     */
    private static final List<SupplierEnum> FCTDS_NEED_HB_DECLARE;

    /**
     * Suppliers for which a form with exactly two types, one of them in CZFZTDS, is refused.
     */
    private static final List<SupplierEnum> FCTDS_NEED_SINGLE_DECLARE;

    /**
     * Taxes whose names make validateIsImport fail on a form with datatype "2"; they are compared
     * by TaxEnum name, not by code.
     */
    private static final List<TaxEnum> NEED_CHECK_IMPORT;

    static {
        FCTD_SPLIT_CHANNEL_NUMBERS = Arrays.asList(SupplierEnum.QXY.getCode(), SupplierEnum.YZF.getCode());
        NEEDS_DETAIL_DECLARE_SUPPLIER = Arrays.asList(SupplierEnum.SZYH, SupplierEnum.YZF);
        FCTDS_NEED_HB_DECLARE = Arrays.asList(SupplierEnum.SZYH, SupplierEnum.ZWY);
        FCTDS_NEED_SINGLE_DECLARE = Collections.singletonList(SupplierEnum.YZF);
        NEED_CHECK_IMPORT = Arrays.asList(TaxEnum.FCS,TaxEnum.CZTDSYS,TaxEnum.YHS);
    }

    /**
     * Plain query on any entity with an sbbid field, returning the requested fields of every row
     * whose sbbid equals the given id.
     */
    public static DynamicObjectCollection queryCcxwsJmfbInfoBySbbId(String entityNumber, String fields, String sbbId) {
        return QueryServiceHelper.query(entityNumber, fields, new QFilter(SBB_ID, "=", sbbId).toArray());
    }


    /**
     * The && short-circuits: the support check runs only when the import check passes, so at most
     * one reason is appended per call. taxTypesMap and isDetailMap are keyed by the id string,
     * statusMap by org.id, and declareChannels by the id parsed to Long.
     */
    public static boolean declareValidate(StringBuilder message, DynamicObject declare,
                                          Map<Long, Boolean> statusMap, Map<String, Set<String>> taxTypesMap,
                                          Map<String, Boolean> isDetailMap, Map<Long, SupplierEnum> declareChannels) {
        String orgName = declare.getString("org.name");
        return validateIsImport(declare, message, orgName,taxTypesMap) && validateSupportTaxcType(declare, message, orgName, taxTypesMap, statusMap,isDetailMap,declareChannels);
    }


    private static boolean validateSupportTaxcType(DynamicObject declare, StringBuilder message, String orgName, Map<String, Set<String>> taxTypesMap,
                                                   Map<Long, Boolean> statusMap, Map<String, Boolean> isDetailMap, Map<Long, SupplierEnum> declareChannels) {
        // An entry for this id is a precondition; queryCcxwsSbbTaxType returns an empty map when
        // no rows exist for any id.
        Set<String> taxTypes = taxTypesMap.get(declare.getString(ID));

        // Size -1 yields the tax types allowed at all; any type outside this set fails the form.
        Set<String> commonTypes = CcxwsSupportTypeEnums.getSupportTaxTypeBySize(-1);
        int size = taxTypes.size();
        // 如果不在同时的list中，并且有同时申报，提示不支持同时申报
        StringBuilder hbMessage = new StringBuilder();
        StringBuilder commonMessage = new StringBuilder();
        boolean isFcsFlag = false;
        boolean hbMessageFlag = false;
        // Types allowed when exactly size types are declared together; a type outside this set
        // marks the combination as unsupported, which is reported after the loop.
        Set<String> typeBySizeTypes = CcxwsSupportTypeEnums.getSupportTaxTypeBySize(size);
        Iterator<String> iterator = taxTypes.iterator();
        // Builds hbMessage by joining types with 、 and, at the last type, replacing the final
        // separator with the localized joining word. Example: types A, B, C grow to A、B、C and end
        // as A、B与C. With one type there is no separator, so the message is just that type. Order
        // follows the set's iteration order.
        while (iterator.hasNext()) {
            String type = iterator.next();
            hbMessage.append(type);
            if (iterator.hasNext()) {
                hbMessage.append("、");
            } else {
                String hbMessageStr = hbMessage.toString();
                int indexOf = hbMessageStr.lastIndexOf("、");
                if (indexOf != -1) {
                    hbMessage.setLength(0);
                    hbMessage.append(hbMessageStr.substring(0, indexOf));
                    hbMessage.append(ResManager.loadKDString("与", "TsateCcxwsBussiness_6", "taxc-tsate-business"));
                    hbMessage.append(type);
                }
            }
            // commonMessage is checked right after each append, so the loop returns at the first
            // unsupported type, and the message names only that type with its trailing 、 cut off.
            if (!commonTypes.contains(type)) {
                commonMessage.append(type).append("、");
            }
            if (!StringUtils.isBlank(commonMessage.toString())) {
                message.append(commonMessage.substring(0, commonMessage.length() - 1)).append(String.format(ResManager.loadKDString("暂不支持直连申报，请调整申报表后再申报：%s不符合。", "TsateCcxwsBussiness_0", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
                return false;
            }
            // Any type in CZFZTDS switches on the supplier-specific rules that run after the loop.
            if (CcxwsSplitTypeEnums.CZFZTDS.getTaxTypes().contains(type)) {
                isFcsFlag = true;
            }
            if (!typeBySizeTypes.contains(type)) {
                hbMessageFlag = true;
            }
        }

        // Reached only when every type passed the commonTypes check; the whole joined list is
        // reported.
        if (hbMessageFlag) {
            message.append(hbMessage).append(String.format(ResManager.loadKDString("这些税种暂不支持同时申报，请调整申报表后再申报：%s不符合。", "TsateCcxwsBussiness_1", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
            return false;
        }

        if (isFcsFlag) {
            // declareChannels is keyed by Long, so the string id is parsed here. A missing entry
            // gives null, which none of the supplier lists contains, so all three supplier rules
            // are skipped.
            SupplierEnum supplierEnum = declareChannels.get(Long.parseLong(declare.getString(ID)));
            if (NEEDS_DETAIL_DECLARE_SUPPLIER.contains(supplierEnum)) {
                // isDetail is unboxed, so for these suppliers isDetailMap must hold the id.
                // queryCcxwsIsDetailDeclare gives false for ids that have no detaildeclare row
                // reading true.
                Boolean isDetail = isDetailMap.get(declare.getString(ID));
                if (!isDetail) {
                    message.append(String.format(ResManager.loadKDString("非明细申报表暂不支持直连申报，请调整申报表后再申报：%s不符合。", "TsateCcxwsBussiness_2", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
                    return false;
                }
            }
            // For a single CZFZTDS type with SZYH or ZWY, a missing switch and a true switch both
            // fail; only an explicit false lets the form through.
            if (size == 1 && FCTDS_NEED_HB_DECLARE.contains(supplierEnum)) {
                Boolean enable = statusMap.get(declare.getLong("org.id"));
                if (EmptyCheckUtils.isEmpty(enable)) {
                    message.append(String.format(ResManager.loadKDString("未查询到组织的房产税和土地税开关状态，请维护相关信息：%s不符合。", "TsateCcxwsBussiness_3", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
                    return false;
                }
                if (enable) {
                    message.append(String.format(ResManager.loadKDString("房产税和土地使用税需要一同申报，请调整申报表后再申报：%s不符合。", "TsateCcxwsBussiness_4", "taxc-tsate-business"),orgName)).append(System.lineSeparator());
                    return false;
                }
            }
            // With YZF the opposite holds: two types, one of them in CZFZTDS, are refused
            // together.
            if (size == 2 && FCTDS_NEED_SINGLE_DECLARE.contains(supplierEnum)) {
                message.append(String.format(ResManager.loadKDString("房产税和城镇土地使用税暂不支持同时申报，请调整申报表后再申报：%s不符合。", "TsateCcxwsBussiness_7", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
                return false;
            }
        }

        return true;
    }


    /**
     * Fails only when datatype equals "2" and the form's tax types share at least one name with
     * NEED_CHECK_IMPORT. A null map or a missing entry counts as no types and passes.
     */
    public static boolean validateIsImport(DynamicObject declare, StringBuilder message, String orgName, Map<String, Set<String>> taxTypesMap) {
        boolean isSuccess = true;
        String dataType = declare.getString(DATA_TYPE);
        Set<String> taxTypes = taxTypesMap == null ? null : taxTypesMap.get(declare.getString(ID));
        if (taxTypes == null) {
            taxTypes = new HashSet<>();
        }
        // The name list is rebuilt on every call; taxtype strings from tcret_ccxws_zb_hb are
        // matched against TaxEnum names.
        List<String> needCheckList=NEED_CHECK_IMPORT.stream().map(TaxEnum::getName).collect(Collectors.toList());
        if ("2".equals(dataType) && CollectionUtils.isNotEmpty(CollectionUtils.intersection(taxTypes, needCheckList))) {
            message.append(String.format(ResManager.loadKDString("手工引入的申报表数据缺少税源信息，暂不支持直连申报，请调整申报表后再申报：%s不符合", "TsateCcxwsBussiness_5", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 查询存产销未报 申报表所选择的申报税种
     *
     * @param ids sbbid
     * @return map<sbbid, set<taxtype>> 申报表与其所选择的申报税种
     */
    public static Map<String, Set<String>> queryCcxwsSbbTaxType(List<String> ids) {
        // Returns an empty map when no row matches any id. Otherwise every id gets an entry, an
        // empty set when it has no rows, so a missing key and an empty set mean different things.
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, Set<String>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        // Scans all rows once per id, costing ids times rows; repeated taxtype values collapse in
        // the set.
        for (String id : ids) {
            Set<String> typeSet = new HashSet<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String taxtype = ccxwsZb.getString("taxtype");
                if (id.equals(sbbid) && !typeSet.contains(taxtype)) {
                    typeSet.add(taxtype);
                }
            }
            map.put(id, typeSet);
        }
        return map;
    }

    /**
     * 查询存产销未报 申报表所选择的申报税种的税源信息
     *
     * @param ids sbbid
     * @return map<sbbid, 税种、税目及所属期信息列表>
     */
    public static Map<String, List<Map<String, String>>> queryCcxwsSbbTaxInfo(List<String> ids) {
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, List<Map<String, String>>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,sm,startdate,enddate", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        // Unlike the type query, rows are not de-duplicated, so two rows with the same taxtype and
        // sm give two entries. The period dates are formatted yyyy-MM-dd under the keys skssqq and
        // skssqz.
        for (String id : ids) {
            List<Map<String, String>> infoList = new ArrayList<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                if (!id.equals(ccxwsZb.getString(SBB_ID))) {
                    continue;
                }
                Map<String, String> info = new HashMap<>();
                info.put("taxtype", ccxwsZb.getString("taxtype"));
                info.put("sm", ccxwsZb.getString("sm"));
                info.put("skssqq", DateUtils.format(ccxwsZb.getDate("startdate"), "yyyy-MM-dd"));
                info.put("skssqz", DateUtils.format(ccxwsZb.getDate("enddate"), "yyyy-MM-dd"));
                infoList.add(info);
            }
            map.put(id, infoList);
        }
        return map;
    }

    /**
     * Same as queryCcxwsSbbTaxType, but each taxtype name goes through TaxEnum.valueOfName. Names
     * with no enum (null) are dropped, so a set can be empty even when rows exist.
     */
    public static Map<String, Set<TaxEnum>> queryCcxwsSbbTaxType2(List<String> ids) {
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, Set<TaxEnum>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype",
                new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            Set<TaxEnum> typeSet = new HashSet<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String taxtype = ccxwsZb.getString("taxtype");
                TaxEnum tax = TaxEnum.valueOfName(taxtype);
                if (id.equals(sbbid) && !typeSet.contains(tax) && tax != null) {
                    typeSet.add(tax);
                }
            }
            map.put(id, typeSet);
        }
        return map;
    }

    /**
     * 查询申报表是否明细申报
     *
     * @return 明细申报
     */
    public static Map<String, Boolean> queryCcxwsIsDetailDeclare(List<String> ids) {
        // sbbid in tcret_declare_main is filtered with Long values, so every id must parse as a
        // long or Long.valueOf throws NumberFormatException; matching rows are then compared back
        // as strings.
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids.stream().map((String id) -> Long.valueOf(id)).collect(Collectors.toList()));
        Map<String, Boolean> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_declare_main", "sbbid,detaildeclare", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        // An id counts as detail only when one of its rows has detaildeclare reading exactly
        // "true". Ids without such a row map to false, but an empty query result returns an empty
        // map with no keys.
        for (String id : ids) {
            Boolean isDetail = false;
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String detailInfo = ccxwsZb.getString("detaildeclare");
                if (id.equals(sbbid) && Boolean.TRUE.toString().equals(detailInfo)) {
                    isDetail = true;
                    break;
                }
            }
            map.put(id, isDetail);
        }
        return map;
    }

    /**
     * 拆分申报税种,并修正任务参数
     *
     * @param declareMain      申报表实体数据
     * @param taskParams       任务参数
     * @return 修正后的任务参数
     */
    @Deprecated
    public static List<Map<String, Object>> getTaskParamByDeclareMain(DynamicObject declareMain,
                                                                      Map<String, Object> taskParams) {
        // 修正后的任务参数
        List<Map<String, Object>> ccxwsTaskParams = new ArrayList<>(8);
        // 申报表实体数据
        Long declareId = declareMain.getLong("id");
        // 模板类型
        String type = declareMain.getString("type");
        // Any type other than CCXWS returns the caller's map unchanged as the only task.
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);

        if (DeclareTypeEnum.CCXWS != declareType) {
            ccxwsTaskParams.add(taskParams);
            return ccxwsTaskParams;
        }

        // taxs must be non-null, so the form needs at least one tcret_ccxws_zb_hb row with a known
        // tax name.
        Map<String, Set<TaxEnum>> ccxwsTax = queryCcxwsSbbTaxType2(Collections.singletonList(declareId.toString()));
        Set<TaxEnum> taxs = ccxwsTax.get(declareId.toString());

        // taskParams is written on every pass, so the taxtype and taxTypeId of the last visited
        // tax stay in the caller's map even when that tax adds no task. YHS adds the shared map
        // itself and stops. FCS and CZTDSYS on a split channel each add a copy and continue.
        // Example: channel YZF with {FCS, CZTDSYS} gives two copies, each with its own taxtype and
        // typeNumber and declaretype FCSCZTDSYS. Any other channel gives one shared map with
        // taxtype removed.
        for (TaxEnum tax : taxs) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskParams.put("taxtype", tax.getCode());
            taskParams.put("taxTypeId", tax.getId());
            if (tax == TaxEnum.YHS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.YHS.getCode());
                taskParams.put("typeNumber", DeclareTypeEnum.YHS.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            if (tax == TaxEnum.FCS || tax == TaxEnum.CZTDSYS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.FCSCZTDSYS.getCode());
                // channelnumber is an Object compared against string codes, so it counts as split
                // only when it is a String equal to one of the codes.
                if (!FCTD_SPLIT_CHANNEL_NUMBERS.contains(taskParams.get("channelnumber"))) {
                    // 不拆分的渠道合并申报，不需要taxtype参数
                    taskParams.remove("taxtype");
                    taskParams.remove("taxTypeId");
                    ccxwsTaskParams.add(taskParams);
                    break;
                }

                taskParams.put("typeNumber", tax.getCode());
                // The copy keeps this task's taxtype and typeNumber from being overwritten on
                // later passes, which still mutate the shared map.
                taskMap.putAll(taskParams);
                ccxwsTaskParams.add(taskMap);
            }
        }
        return ccxwsTaskParams;
    }

    /**
     * Same expansion as getTaskParamByDeclareMain, except that the type comes from
     * DeclarationMainFormBusniess.getDeclareTypeByModel3 and an HBS tax also produces a task.
     */
    public static List<Map<String, Object>> getTaskParamByDeclareMainModel3(DynamicObject declareMain,
                                                                      Map<String, Object> taskParams) {
        // 修正后的任务参数
        List<Map<String, Object>> ccxwsTaskParams = new ArrayList<>(8);
        // 申报表实体数据
        Long declareId = declareMain.getLong("id");
        // 模板类型
        String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareMain);
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);

        if (DeclareTypeEnum.CCXWS != declareType) {
            ccxwsTaskParams.add(taskParams);
            return ccxwsTaskParams;
        }

        Map<String, Set<TaxEnum>> ccxwsTax = queryCcxwsSbbTaxType2(Collections.singletonList(declareId.toString()));
        Set<TaxEnum> taxs = ccxwsTax.get(declareId.toString());

        for (TaxEnum tax : taxs) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskParams.put("taxtype", tax.getCode());
            taskParams.put("taxTypeId", tax.getId());
            if (tax == TaxEnum.YHS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.YHS.getCode());
                taskParams.put("typeNumber", DeclareTypeEnum.YHS.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            if (tax == TaxEnum.FCS || tax == TaxEnum.CZTDSYS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.FCSCZTDSYS.getCode());
                if (!FCTD_SPLIT_CHANNEL_NUMBERS.contains(taskParams.get("channelnumber"))) {
                    // 不拆分的渠道合并申报，不需要taxtype参数
                    taskParams.remove("taxtype");
                    taskParams.remove("taxTypeId");
                    ccxwsTaskParams.add(taskParams);
                    break;
                }
                taskParams.put("typeNumber", tax.getCode());
                taskMap.putAll(taskParams);
                ccxwsTaskParams.add(taskMap);
            }
            // HBS keeps the caller's declaretype and typeNumber; only taxtype and taxTypeId were
            // overwritten before the shared map is added and the loop ends.
            if(tax == TaxEnum.HBS){
                ccxwsTaskParams.add(taskParams);
                break;
            }
        }
        return ccxwsTaskParams;
    }

}

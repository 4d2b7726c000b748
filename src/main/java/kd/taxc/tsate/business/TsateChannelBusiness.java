/*
 * Works out which declaration channels apply to organizations and declaration records. It first
 * finds a tax office's parent authority, then reads the channel configuration rows stored against
 * that authority. The main path runs through getDeclareConfigByOrgId. It loads org info, asks
 * getByTaxOfficeIds for the channel rows of every org's tax office, and builds one map per org
 * holding a "channelinfos" list. getValueOrgs, getDeclareConfigByOrgNumber and the
 * getDeclareChannel methods all read that map. Other methods find the channel row or
 * base-configuration region fields for one declaration, collect declaration-type ids from base
 * configurations, and turn the config map into JSON and back, restoring Long fields.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class TsateChannelBusiness extends AbstractBaseBusiness {


    /**
     * Entity name of the channel configuration rows; every query of it here filters on
     * "taxorgancopy.fbasedataid" against a resolved parent authority id.
     */
    public static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
    private static final Log logger = LogFactory.getLog(TsateChannelBusiness.class);


    /**
     * Passes null for all three flags; getValueOrgs turns each null into true, so only taxpayer,
     * enabled orgs with enabled channels are considered.
     */
    public static Map<Long, Map<String, Object>> getValueOrgs(List<Long> ids, SupplierEnum channel) {
        return getValueOrgs(ids, null, null, null, channel);
    }

    //根据税务机关id，获取对应的申报渠道信息
    public static Set<SupplierEnum> getChannelInfoByOrganId(Long organId) {
        // A null channel list means no channel filter, so every enabled row for the authority
        // counts.
        return getChannelInfoByOrganId(organId, null);
    }

    //根据税务机关id，获取已配置的申报渠道信息
    public static Set<SupplierEnum> getChannelInfoByOrganId(Long organId, List<SupplierEnum> channels) {
        Set<SupplierEnum> supplierEnums = new HashSet<>(8);
        // CommonInfoUtil resolves the parent authority; a null or 0 result is treated as no
        // authority and gives an empty set without querying.
        Long taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(organId);//税务机关id
        if (taxOfficeId == null || taxOfficeId == 0L) {
            return supplierEnums;
        }
        // Only rows flagged enabled ("1") whose tax-authority field matches the resolved id.
        QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("taxorgancopy.fbasedataid", "=", taxOfficeId));
        if (channels != null) {
            // The filter matches channels by id, while the result below is built from each row's
            // channel number.
            List<Long> channelIds = channels.stream().map(SupplierEnum::getId).collect(Collectors.toList());
            qFilter.and(new QFilter("declarechannel", "in", channelIds));
        }
        DynamicObject[] channelInfos = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL, "id,declarechannel,declarechannel.number", new QFilter[]{qFilter});
        if (channelInfos == null) {
            return supplierEnums;
        }
        for (DynamicObject channelInfo : channelInfos) {
            // Rows are mapped through their channel number; several rows for the same channel
            // collapse into one set entry.
            SupplierEnum supplierEnum = SupplierEnum.valueOfCode(channelInfo.getString("declarechannel.number"));
            supplierEnums.add(supplierEnum);
        }
        return supplierEnums;
    }

    /**
     * 获取某组织为某渠道的组织信息
     */
    public static Map<Long, Map<String, Object>> getValueOrgs(List<Long> ids, Boolean isTaxPayer, Boolean enable, Boolean enableChannel, SupplierEnum channel) {
        Map<Long, Map<String, Object>> valueMap = new HashMap<>();
        // An empty id list or a null channel returns an empty map without any query.
        if (CollectionUtils.isEmpty(ids) || channel == null) {
            return valueMap;
        }
        // Null flags become true here, whereas getDeclareConfigByOrgId treats null as "ignore this
        // status", so this method cannot be asked to ignore a status.
        if (isTaxPayer == null) {
            isTaxPayer = true;
        }
        if (enable == null) {
            enable = true;
        }
        if (enableChannel == null) {
            enableChannel = true;
        }

        String code = channel.getCode();
        // One batch lookup covers all ids; orgs filtered out by the flags are missing from
        // channelInfos and are skipped below.
        Map<Long, Map<String, Object>> channelInfos = getDeclareConfigByOrgId(ids, isTaxPayer, enable, enableChannel);
        for (Long orgid : ids) {
            Map<String, Object> orgChannelInfo = channelInfos.get(orgid);
            if (orgChannelInfo == null) {
                continue;
            }
            // computeIfAbsent guarantees a list even if the key is missing, and stores an empty
            // list into that shared org map.
            List<Map<String, Object>> channelList = (List<Map<String, Object>>) orgChannelInfo.computeIfAbsent("channelinfos", key -> new ArrayList<>());
            if (channelList.size() < 1) {
                continue;
            }
            // The first entry whose number equals the channel code wins and is stored as
            // "valueChannel" on the org map itself, so the returned values are the same map
            // objects. Example: org 10 with channelinfos [{channelnumber:"a"},{channelnumber:"b"}]
            // and code "b" gives {10: org map with valueChannel = second entry}; orgs with no
            // match are absent.
            for (Map<String, Object> achannel : channelList) {
                String channelNumber = (String) achannel.get("channelnumber");
                if (code.equals(channelNumber)) {
                    orgChannelInfo.put("valueChannel", achannel);
                    valueMap.put(orgid, orgChannelInfo);
                    break;
                }
            }

        }
        return valueMap;
    }

    /**
     * 提供组织编码获取组织的申报配置
     *
     * @param isTaxPayer   是否是纳税人：null 表示不考虑纳税人状态；true 表示必须是纳税人；false 表示必须是非纳税人
     * @param enableOrg    是否启用：null 表示不考虑启用状态；true 表示必须启用；false 表示必须禁用
     * @param enableChannel 是否启用：null 表示不考虑启用状态；true 表示必须启用；false 表示必须禁用
     */
    public static Map<String, Map<String, Object>> getDeclareConfigByOrgNumber(Collection<String> orgNumbers, Boolean isTaxPayer, Boolean enableOrg, Boolean enableChannel) {
        // Numbers are resolved to tax-org records; each record id is used as the org id and its
        // "org.number" becomes the result key.
        DynamicObjectCollection orgs = BastaxTaxorgBusiness.getByNumber(orgNumbers, null, null);
        Map<Long, String> idMaps = new HashMap<>(8);
        for (DynamicObject dyn : orgs) {
            idMaps.put(dyn.getLong("id"), dyn.getString("org.number"));
        }
        // Records the org lookup filters out (not a taxpayer, disabled, as the flags ask) are
        // absent from channelMaps and so from the result.
        Map<Long, Map<String, Object>> channelMaps = getDeclareConfigByOrgId(idMaps.keySet(), isTaxPayer, enableOrg, enableChannel);
        Map<String, Map<String, Object>> targetMap = new HashMap<>(8);
        for (Map.Entry<Long, Map<String, Object>> entry : channelMaps.entrySet()) {
            Long id = entry.getKey();
            Map<String, Object> value = entry.getValue();
            // If two ids carry the same number, whichever entry is iterated last overwrites the
            // other in targetMap.
            String number = idMaps.get(id);
            targetMap.put(number, value);
        }
        return targetMap;
    }

    public static Map<Long, SupplierEnum> getDeclareChannelByData(List<DynamicObject> declares) {
        // Convenience overload that does not hand the loaded config back to the caller.
        return getDeclareChannelByData(declares, null);
    }

    /**
     * 获取declare实体的申报渠道信息
     */
    public static Map<Long, SupplierEnum> getDeclareChannelByData(List<DynamicObject> declares, Map<Long, Map<String, Object>> channelConfigInfo) {
        // An empty or null list returns an empty map without querying.
        if (CollectionUtils.isEmpty(declares)) {
            return new HashMap<>(8);
        }
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject declare : declares) {
            // Org ids are gathered into a set so each org's configuration is loaded once, however
            // many declarations share it.
            Long orgId = declare.getLong("org.id");
            orgIds.add(orgId);
        }
        Map<Long, SupplierEnum> declareSuppliers = new HashMap<>(8);
        //先批量查询组织的渠道配置信息
        Map<Long, Map<String, Object>> channelConfigs = getDeclareConfigByOrgId(orgIds, true, true, true);
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            // The declaration type is derived from the record by getDeclareTypeByModel3, not read
            // from a plain field.
            SupplierEnum supplier = getFusionDeclareSupplierFromConfig(channelConfigs, declare);
            // The value may be null when no channel entry matches; HashMap accepts null values.
            declareSuppliers.put(declareId, supplier);
        }
        // The optional out-map receives the loaded config, so a caller can reuse or serialize it
        // without a second query.
        if (channelConfigInfo != null) {
            channelConfigInfo.putAll(channelConfigs);
        }
        return declareSuppliers;
    }

    /**
     * 获取申报数据与申报渠道对应信息
     */
    @Deprecated
    public static Map<Long, SupplierEnum> getDeclareChannel(List<Long> declareIds) {
        // Delegates without the out-map.
        return getDeclareChannel(declareIds, null);

    }

    /**
     * 获取申报数据与申报渠道对应信息
     */
    @Deprecated
    public static Map<Long, SupplierEnum> getDeclareChannel(List<Long> declareIds, Map<Long, Map<String, Object>> channelConfigInfo) {

        // Reloads the declarations by id with all fields; matching then uses the record's "type"
        // field through getDeclareSupplierFromConfig rather than a derived type.
        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{new QFilter("id", "in", declareIds)});
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject declare : declares) {
            Long orgId = declare.getLong("org.id");
            orgIds.add(orgId);
        }
        Map<Long, SupplierEnum> declareSuppliers = new HashMap<>(8);
        //先批量查询组织的渠道配置信息
        Map<Long, Map<String, Object>> channelConfigs = getDeclareConfigByOrgId(orgIds, true, true, true);
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            SupplierEnum supplier = getDeclareSupplierFromConfig(channelConfigs, declare);
            declareSuppliers.put(declareId, supplier);
        }
        if (channelConfigInfo != null) {
            channelConfigInfo.putAll(channelConfigs);
        }
        return declareSuppliers;
    }

    /**
     * 提供组织id获取组织的申报配置
     *
     * @param orgids       组织id集合
     * @param isTaxPayer   是否是纳税人：null 表示不考虑纳税人状态；true 表示必须是纳税人；false 表示必须是非纳税人
     * @param enableOrg    组织是否启用：null 表示不考虑启用状态；true 表示必须启用；false 表示必须禁用
     * @param enableChannel 申报渠道是否启用：null 表示不考虑启用状态；true 表示必须启用；false 表示必须禁用
     * @return 申报配置
     * @example {orgid:{id:aaa,number:bbb, channelinfos:[{declaretype:88,  channelnumber:zhcx},{declaretype:87,channelnumber:zhcx}]}}
     */
    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(Collection<Long> orgids, Boolean isTaxPayer, Boolean enableOrg, Boolean enableChannel) {
        Map<Long, Map<String, Object>> orgs = new HashMap<>(8);
        // The org lookup applies isTaxPayer and enableOrg; only the orgs it returns appear in the
        // result, keyed by their own "id".
        Map<Long, Map<String, Object>> orgInfos = TctbTaxMainBusiness.getOrgInfo(orgids, isTaxPayer, enableOrg);
        Set<Long> taxOfficesIds = new HashSet<>(8);
        for (Map<String, Object> orgInfo : orgInfos.values()) {
            // A fresh map copies only selected keys, so adding "channelinfos" or "valueChannel"
            // later never touches orgInfos.
            Map<String, Object> org = new HashMap<>();
            Long orgid = (Long) orgInfo.get("id");
            org.put("id", orgid);
            org.put("name", orgInfo.get("name"));
            org.put("number", orgInfo.get("number"));
            org.put("status", orgInfo.get("status"));
            org.put("istaxpayer", orgInfo.get("istaxpayer"));
            org.put("nsrsbh", orgInfo.get("nsrsbh"));
            Long taxofficeid = (Long) orgInfo.get("taxofficeid");
            org.put("taxofficeid", taxofficeid);
            org.put("taxofficename", orgInfo.get("taxofficename"));
            org.put("taxofficenumber", orgInfo.get("taxofficenumber"));
            orgs.put(orgid, org);
            // Offices are collected into a set so each is resolved and queried once.
            taxOfficesIds.add(taxofficeid);
        }
        //查询税费机关配置的申报渠道
        Map<Long, List<Map<String, Object>>> officeChannelMap = getByTaxOfficeIds(taxOfficesIds, enableChannel);
        for (Map.Entry<Long, Map<String, Object>> entry : orgs.entrySet()) {
            Long orgid = entry.getKey();
            Map<String, Object> org = entry.getValue();
            // The "taxofficeid" key is always put above, so the -1 default is not reached; a null
            // office id stays null.
            Long taxofficeId = (Long) org.getOrDefault("taxofficeid", -1L);
            List<Map<String, Object>> channelinfos = (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", key -> new ArrayList<>(8));
            List<Map<String, Object>> configs = officeChannelMap.get(taxofficeId);
            for (Map<String, Object> config : configs) {
                //父税务机关id为实际用于查询申报渠道配置的税务机关id
                Long parentTaxofficeId = (Long) config.get("parenttaxid");
                Long channelId = (Long) config.get("channelid");
                String channelName = (String) config.get("channelname");
                String channelnumber = (String) config.get("channelnumber");
                String declaretype = (String) config.get("declaretype");
                Map<String, Object> item = new HashMap<>();
                item.put("taxId", taxofficeId);
                item.put("parentTaxId", parentTaxofficeId);
                item.put("channelid", channelId);
                item.put("channelname", channelName);
                item.put("channelnumber", channelnumber);
                // declaretype is the declaration-type id as a string, for example "88", and is
                // what getChannelNumberFromConfig and the supplier lookups compare against.
                item.put("declaretype", declaretype);
                channelinfos.add(item);
            }
        }
        return orgs;
    }

    /**
     * 根据税务机关id查询配置的申报渠道信息
     * enable为null则不考虑渠道的启用禁用
     * true 只返回启用的 false只返回禁用的
     */
    public static Map<Long, List<Map<String, Object>>> getByTaxOfficeIds(Collection<Long> ids, Boolean enable) {
        Map<Long, List<Map<String, Object>>> taxofficeChannelMaps = new HashMap<>(8);
        Set<Long> targetTaxOfficeIds = new HashSet<>(8);
        //记录业务id对应的查询id
        Map<Long, Long> taxIdMap = new HashMap<>(8);
        //对业务id进行处理：查询父级税务机关，查询不到时使用自身
        ids.forEach(id -> {
            Long parentid = CommonInfoUtil.getParentTaxauthorityById(id);
            if(parentid==null){
                logger.error("查询税务机关父机关异常，id-"+id);
                parentid=id;
            }
            // taxIdMap remembers the lookup id for each input id, so offices sharing a parent are
            // covered by one filter value and one result group.
            taxIdMap.put(id, parentid);
            targetTaxOfficeIds.add(parentid);
        });
        QFilter qFilter = new QFilter("taxorgancopy.fbasedataid", "in", targetTaxOfficeIds);
        if (enable != null) {
            // A non-null flag must match both the channel record's own enable and the config row's
            // enable; true requires "1" on both.
            qFilter.and(new QFilter("declarechannel.enable", "=", enable ? "1" : "0"));
            qFilter.and(new QFilter("enable", "=", enable ? "1" : "0"));
        }
        DynamicObjectCollection channels = QueryServiceHelper.query(TSATE_DECLARE_CHANNEL,
                "declarechannel.id,declarechannel.name,declarechannel.number,taxorgancopy.fbasedataid,id,taxtypecopy.fbasedataid", new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> targetChannelMap = new HashMap<>();
        channels.forEach(channel -> {
            // Result rows are grouped by the lookup authority they were stored under.
            Long taxOfficeid = channel.getLong("taxorgancopy.fbasedataid");
            List<DynamicObject> items = targetChannelMap.computeIfAbsent(taxOfficeid, key -> new ArrayList<>());
            items.add(channel);
        });
        //填充计算数据
        ids.forEach(taxid -> {
            Long targetTaxid = taxIdMap.get(taxid);
            // computeIfAbsent yields an empty list rather than null for authorities with no rows.
            List<DynamicObject> channelDyns = targetChannelMap.computeIfAbsent(targetTaxid, key -> new ArrayList<>());
            // Every input id gets a list, even an empty one; getDeclareConfigByOrgId iterates it
            // without a null check.
            List<Map<String, Object>> list = taxofficeChannelMaps.computeIfAbsent(taxid, key -> new ArrayList<>(8));
            for (DynamicObject dyn : channelDyns) {
                Long channelid = dyn.getLong("declarechannel.id");
                String channelname = dyn.getString("declarechannel.name");
                String channelnumber = dyn.getString("declarechannel.number");
                // The declaration-type id is read as a string, so it compares against string types
                // elsewhere.
                String declareType = dyn.getString("taxtypecopy.fbasedataid");
                Map<String, Object> infoMap = new HashMap<>(8);
                infoMap.put("taxid", taxid);
                infoMap.put("parenttaxid", targetTaxid);
                infoMap.put("channelid", channelid);
                infoMap.put("channelname", channelname);
                infoMap.put("channelnumber", channelnumber);
                infoMap.put("declaretype", declareType);
                list.add(infoMap);
            }
        });
        return taxofficeChannelMaps;
    }

    /**
     * 根据组织id、申报配置单获取渠道编码
     */
    public static String getChannelNumberFromConfig(Long orgId, String declareType, Map<Long, Map<String, Object>> config) {
        // Orgs absent from the config give null.
        if (config.containsKey(orgId)) {
            // The null check covers a "channelinfos" key that is present but holds null, which
            // getOrDefault passes through.
            List<Map<String, Object>> list = (List<Map<String, Object>>) config.get(orgId).getOrDefault("channelinfos", new ArrayList<>(0));
            if (list != null) {
                Object channelNumber = null;
                for (Map<String, Object> item : list) {
                    // A null declareType takes the first entry regardless of type; otherwise the
                    // first entry with an equal declaretype. Example:
                    // [{declaretype:"87",channelnumber:"x"},{declaretype:"88",channelnumber:"y"}]
                    // gives "y" for "88", "x" for null, and null for "99".
                    if (declareType == null) {
                        channelNumber = item.get("channelnumber");
                        break;
                    } else if (declareType.equals(item.get("declaretype"))) {
                        channelNumber = item.get("channelnumber");
                        break;
                    }
                }
                // Null also results when the matched entry has no channel number.
                if (channelNumber != null) {
                    return channelNumber.toString();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 根据组织id和渠道编码获取组织对应的申报渠道配置
     */
    public static Map<Long, DynamicObject> getChannel(List<Long> orgIds, List<String> channelNumber) {

        // A failed tax-main query is logged and returns null, not an empty map.
        TaxResult<List<DynamicObject>> taxMainQueryResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        if (!taxMainQueryResult.isSuccess()) {
            logger.error(String.format("%1$s get taxmain fail", String.valueOf(orgIds)));
            return null;
        }
        List<DynamicObject> orgMainObjs = taxMainQueryResult.getData();
        if(!CollectionUtils.isEmpty(orgMainObjs)){
            // Tax-main records are keyed by "orgid.id"; for duplicate orgs the merge keeps the
            // first record.
            Map<Long, DynamicObject> orgMap = orgMainObjs.stream().collect(Collectors.toMap(o -> o.getLong("orgid.id"), o -> o, (key1, key2) -> key1));
            Map<Long, Long> orgTaxMap = new HashMap<>(orgMap.size());
            for (Map.Entry<Long, DynamicObject> orgEntry : orgMap.entrySet()) {
                // Each org's tax office is resolved to its parent authority through
                // CommonInfoUtil; these ids are later matched against the config rows' authority.
                orgTaxMap.put(orgEntry.getKey(), CommonInfoUtil.getParentTaxauthorityById(orgEntry.getValue().getLong("taxoffice.id")));
            }
            List<Long> taxofficeIds = orgMainObjs.stream().map(o -> o.getLong("taxoffice.id")).collect(Collectors.toList());
            List<Long> parentOfficeIds = new ArrayList<>();
            // The filter ids come from the recursive cache walk, which collects the top
            // authorities (parent.id 0) above the given offices; the list passed in is the
            // accumulator.
            parentOfficeIds = getParentTaxauthorityById(parentOfficeIds, taxofficeIds);
            if(!CollectionUtils.isEmpty(parentOfficeIds)){
                // Only enabled rows at those authorities whose channel number is in the requested
                // list.
                QFilter qFilter = new QFilter("enable", "=", "1")
                        .and(new QFilter("taxorgancopy.fbasedataid", "in", parentOfficeIds))
                        .and(new QFilter("declarechannel.number", "in", channelNumber));
                DynamicObjectCollection objs = QueryServiceHelper.query(TSATE_DECLARE_CHANNEL,
                        "id,declarechannel.number,declarechannel.id,taxorgancopy.fbasedataid", new QFilter[]{qFilter});
                if(!CollectionUtils.isEmpty(objs)){
                    // Rows are grouped by authority; each org takes the first row of its
                    // authority's group, so with several matching channels the pick follows the
                    // query's row order.
                    Map<Long, List<DynamicObject>> channelMap = objs.stream().collect(Collectors.groupingBy(a -> a.getLong("taxorgancopy.fbasedataid")));
                    Map<Long, DynamicObject> orgChannelMap = new HashMap<>();
                    for (Map.Entry<Long, Long> orgEntry : orgTaxMap.entrySet()) {
                        if(channelMap.containsKey(orgEntry.getValue())){
                            orgChannelMap.put(orgEntry.getKey(),  channelMap.get(orgEntry.getValue()).get(0));
                        }
                    }
                    // Orgs whose authority has no matching row are absent; when nothing is found
                    // at all the method returns null instead of an empty map.
                    return orgChannelMap;
                }
            }
        }
        return null;
    }

    /**
     * Scans every base configuration and gathers the declaration-type numbers listed in the "sblx"
     * entries of the enabled ones.
     */
    public static Set<String> getAllDeclareTYpeFromBaseConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_base"
                , MetadataUtil.getAllFieldString("tsate_declare_base")
                , new QFilter[0]);
        Set<String> declareTypes = new HashSet<>(8);
        for (DynamicObject config : configs) {
            if ("1".equals(config.getString("enable"))) {
                DynamicObjectCollection templates = config.getDynamicObjectCollection("sblx");
                for (DynamicObject dyn : templates) {
                    declareTypes.add(dyn.getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        return declareTypes;
    }

    /**
     * Same scan as the method above, but collects declaration-type ids as strings instead of
     * numbers.
     */
    public static Set<String> getAllDeclareTYpeIdFromBaseConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_base"
                , MetadataUtil.getAllFieldString("tsate_declare_base")
                , new QFilter[0]);
        Set<String> declareTypes = new HashSet<>(8);
        for (DynamicObject config : configs) {
            if ("1".equals(config.getString("enable"))) {
                DynamicObjectCollection templates = config.getDynamicObjectCollection("sblx");
                for (DynamicObject dyn : templates) {
                    declareTypes.add(dyn.getDynamicObject("fbasedataid").getString("id"));
                }
            }
        }
        return declareTypes;
    }

    public static Set<String> getOrgDeclareTypeId(List<Long> orgIds) {
        List<DynamicObject> taxMainDyns = TctbTaxMainBusiness.getByOrgId(orgIds);
        // A null tax-main list is logged and yields an empty set; an empty list continues and the
        // configuration filter below then gets no authority ids.
        if (taxMainDyns == null) {
            logger.error("未查询到纳税主体信息,组织id：{}", JSON.toJSONString(orgIds));
            return new HashSet<>(0);
        }
        Map<Long, DynamicObject> taxOfficeMap = new HashMap<>(64);
        // All tax authorities are loaded once into a map, so getTopTaxOffice can walk parent links
        // in memory without a query per level.
        DynamicObject[] taxOffices = BusinessDataServiceHelper.load("bastax_taxorgan", MetadataUtil.getAllFieldString("bastax_taxorgan"), new QFilter[0]);
        for (DynamicObject dyn : taxOffices) {
            taxOfficeMap.put(dyn.getLong("id"), dyn);
        }
        Map<Long, Long> orgTopOfficeMap = new HashMap<>(16);
        for (DynamicObject taxmain : taxMainDyns) {
            // Tax mains without an office are skipped.
            Long taxofficeId = taxmain.getLong("taxoffice.id");
            if (taxofficeId == null) {
                continue;
            }
            // The top office is the ancestor with no parent; offices whose chain leaves the loaded
            // map are skipped.
            DynamicObject parentTaxOffice = getTopTaxOffice(taxofficeId, taxOfficeMap);
            if (parentTaxOffice == null) {
                continue;
            }
            // Keyed by office id, so orgs sharing an office collapse into one entry; only the top
            // ids (values) are used below.
            orgTopOfficeMap.put(taxofficeId, parentTaxOffice.getLong("id"));
        }
        QFilter filter = new QFilter("taxorgan", "in", orgTopOfficeMap.values());
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_base", MetadataUtil.getAllFieldString("tsate_declare_base"), new QFilter[]{filter});
        Set<String> declareTypes = new HashSet<>(8);
        for (DynamicObject config : configs) {
            // Only enabled base configurations contribute types.
            if ("1".equals(config.getString("enable"))) {
                DynamicObjectCollection templates = config.getDynamicObjectCollection("sblx");
                for (DynamicObject dyn : templates) {
                    declareTypes.add(dyn.getDynamicObject("fbasedataid").getString("id"));
                }
            }
        }
        return declareTypes;
    }

    public static Set<String> getOrgDeclareTypeFromBaseConfig(List<Long> orgIds) {
        List<DynamicObject> taxMainDyns = TctbTaxMainBusiness.getByOrgId(orgIds);
        if (taxMainDyns == null) {
            logger.error("未查询到纳税主体信息,组织id：{}", JSON.toJSONString(orgIds));
            return new HashSet<>(0);
        }
        Map<Long, DynamicObject> taxOfficeMap = new HashMap<>(64);
        DynamicObject[] taxOffices = BusinessDataServiceHelper.load("bastax_taxorgan", MetadataUtil.getAllFieldString("bastax_taxorgan"), new QFilter[0]);
        for (DynamicObject dyn : taxOffices) {
            taxOfficeMap.put(dyn.getLong("id"), dyn);
        }
        Map<Long, Long> orgTopOfficeMap = new HashMap<>(16);
        for (DynamicObject taxmain : taxMainDyns) {
            Long taxofficeId = taxmain.getLong("taxoffice.id");
            if (taxofficeId == null) {
                continue;
            }
            DynamicObject parentTaxOffice = getTopTaxOffice(taxofficeId, taxOfficeMap);
            if (parentTaxOffice == null) {
                continue;
            }
            orgTopOfficeMap.put(taxofficeId, parentTaxOffice.getLong("id"));
        }
        // Same top-authority resolution as getOrgDeclareTypeId.
        QFilter filter = new QFilter("taxorgan", "in", orgTopOfficeMap.values());
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_base", MetadataUtil.getAllFieldString("tsate_declare_base"), new QFilter[]{filter});
        Set<String> declareTypes = new HashSet<>(8);
        // Unlike getOrgDeclareTypeId, the enable flag is not checked here, so disabled base
        // configurations also contribute their types.
        for (DynamicObject config : configs) {
            DynamicObjectCollection templates = config.getDynamicObjectCollection("sblx");
            for (DynamicObject dyn : templates) {
                declareTypes.add(dyn.getDynamicObject("fbasedataid").getString("id"));
            }
        }
        return declareTypes;
    }

    /**
     * Walks up one level per call: ids whose parent.id is 0 are top authorities added to the
     * accumulator, and the others are replaced by their parent ids for the next call. The walk
     * stops once a call loads no rows. Example: 3 → 2 → 1 (top) takes three loading calls and adds
     * 1; two offices under the same top add it twice. The accumulator is changed in place, so the
     * recursive call's return value is not needed.
     */
    private static List<Long> getParentTaxauthorityById(List<Long> taxauthorityIds, List<Long> ids) {
        List<Long> tempIds = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> taxorganMap = BusinessDataServiceHelper.loadFromCache("bastax_taxorgan", "id,parent.id", new QFilter[]{qFilter});
        if (taxorganMap != null && taxorganMap.size() > 0) {
            for (Map.Entry<Object, DynamicObject> obj : taxorganMap.entrySet()) {
                if (obj.getValue().getLong("parent.id") == 0) {
                    taxauthorityIds.add(obj.getValue().getLong("id"));
                } else {
                    tempIds.add(obj.getValue().getLong("parent.id"));
                }
            }
            getParentTaxauthorityById(taxauthorityIds, tempIds);
        }
        return taxauthorityIds;

    }

    /**
     * 查询税务部门父节点id
     *
     * @param taxauthorityId 原始税务部门id
     */
    public static Long getParentTaxauthorityById(Long taxauthorityId) {

        QFilter qFilter = new QFilter("id", "=", taxauthorityId);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,parent.id", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            DynamicObject obj = objs[0];
            if (obj.getLong("parent.id") == 0) {
                return obj.getLong("id");
            } else {
                return getParentTaxauthorityById(obj.getLong("parent.id"));
            }
        }
        return 0L;
    }

    /**
     * 查询顶级税务部门id
     */
    private static List<Long> getParentTaxauthorityById(List<Long> taxauthorityIds) {
        List<Long> tempIds = new ArrayList<>();
        QFilter qFilter = new QFilter("1", "=", 1);
        Map<Object, DynamicObject> taxorganMap = BusinessDataServiceHelper.loadFromCache("bastax_taxorgan", "id,parent.id", new QFilter[]{qFilter});
        if (taxorganMap != null && taxorganMap.size() > 0) {
            for (Map.Entry<Object, DynamicObject> obj : taxorganMap.entrySet()) {
                if (obj.getValue().getLong("parent.id") == 0) {
                    taxauthorityIds.add(obj.getValue().getLong("id"));
                } else {
                    tempIds.add(obj.getValue().getLong("parent.id"));
                }
            }
            getParentTaxauthorityById(taxauthorityIds, tempIds);
        }
        return taxauthorityIds;
    }

    /**
     * 递归查询父级税务机关信息
     */
    private static DynamicObject getTopTaxOffice(Long taxOfficeId, Map<Long, DynamicObject> taxOfficeMap) {
        DynamicObject dyn = taxOfficeMap.get(taxOfficeId);
        if (dyn == null) {
            return null;
        }
        DynamicObject parent = dyn.getDynamicObject("parent");
        if (parent == null) {
            return dyn;
        }
        Long parentId = parent.getLong("id");
        return getTopTaxOffice(parentId, taxOfficeMap);
    }

    /**
     * 从配置信息中获取申报主体对应的申报渠道
     */
    @Deprecated
    private static SupplierEnum getDeclareSupplierFromConfig(Map<Long, Map<String, Object>> channelInfosMaps, DynamicObject declareDyn) {
        // The org field may hold a loaded reference or a raw id depending on how the record was
        // read, so both forms are handled.
        Object org = declareDyn.get("org");
        Long orgId;
        if (org instanceof DynamicObject) {
            orgId = declareDyn.getLong("org.id");
        } else {
            orgId = declareDyn.getLong("org");
        }

        // The type comes from the record's "type" field and must be non-null for the equals call
        // below.
        String declareType = declareDyn.getString("type");//申报类型
        Map<String, Object> map = channelInfosMaps.get(orgId);
        if (map != null) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("channelinfos");
            if (list != null) {
                for (Map<String, Object> channel : list) {
                    String type = (String) channel.get("declaretype");
                    // The first channel entry with an equal declaretype decides the supplier; no
                    // match, a missing org or missing channelinfos give null.
                    if (declareType.equals(type)) {
                        String supplierCode = (String) channel.get("channelnumber");
                        return SupplierEnum.valueOfCode(supplierCode);
                    }
                }
            }
        }
        return null;
    }

    /***
     * 从配置信息中获取申报主体对应的申报渠道，申报类型由申报数据的特征条件确定
     */
    private static SupplierEnum getFusionDeclareSupplierFromConfig(Map<Long, Map<String, Object>> channelInfosMaps, DynamicObject declareDyn) {
        Object org = declareDyn.get("org");
        Long orgId;
        if (org instanceof DynamicObject) {
            orgId = declareDyn.getLong("org.id");
        } else {
            orgId = declareDyn.getLong("org");
        }
        // The type is derived from the record's features by getDeclareTypeByModel3 instead of a
        // stored field; matching is otherwise the same as getDeclareSupplierFromConfig.
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareDyn);//申报类型
        Map<String, Object> map = channelInfosMaps.get(orgId);
        if (map != null) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("channelinfos");
            if (list != null) {
                for (Map<String, Object> channel : list) {
                    String type = (String) channel.get("declaretype");
                    if (declareType.equals(type)) {
                        String supplierCode = (String) channel.get("channelnumber");
                        return SupplierEnum.valueOfCode(supplierCode);
                    }
                }
            }
        }
        return null;
    }

    public static String serializeConfig(Map<Long, Map<String, Object>> config) {
        // Produces the JSON that deSerializeConfig reads back.
        return JSON.toJSONString(config);
    }

    public static Map<Long, Map<String, Object>> deSerializeConfig(String configStr) {
        // The TypeReference restores Long outer keys, but nested numbers come back as whatever
        // fastjson parsed, for example Integer for small values. The loops convert the id fields
        // back to Long so code that casts them with (Long) keeps working.
        Map<Long, Map<String, Object>> data = JSON.parseObject(configStr, new TypeReference<Map<Long, Map<String, Object>>>() {});
        for (Map<String, Object> orgMap : data.values()) {
            formatLongValue(orgMap, "id");
            formatLongValue(orgMap, "taxofficeid");
            // "valueChannel" and other nested keys are not converted.
            List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgMap.get("channelinfos");
            if (channelInfos == null) {
                continue;
            }
            for (Map<String, Object> channelItem : channelInfos) {
                formatLongValue(channelItem, "parentTaxId");
                formatLongValue(channelItem, "taxId");
                formatLongValue(channelItem, "channelid");
            }
        }
        return data;
    }

    private static void formatLongValue(Map<String, Object> map, String key) {
        // The key is always written, so an absent key ends up present with a null value.
        map.put(key, formatLong(map.get(key)));
    }

    /**
     * Integer is widened, for example 42 → 42L; a String is parsed, throwing on non-numeric text;
     * null and any other type give null.
     */
    private static Long formatLong(Object data) {
        if (data instanceof Long) {
            return (Long) data;
        } else if (data instanceof Integer) {
            return ((Integer) data).longValue();
        } else if (data instanceof String) {
            return Long.parseLong((String) data);
        } else {
            return null;
        }
    }


    /**
     * 根据申报表id获取申报通道信息
     */
    public static DynamicObject getChannel(Long sbbId) {
        // The declaration is loaded without throwing, so an unknown id becomes null and
        // getChannelByData returns null.
        DynamicObject declareObj = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbId);
        return getChannelByData(declareObj);
    }

    /**
     * 根据单据获取申报通道
     */
    public static DynamicObject getChannelByData(DynamicObject declareObj) {
        if (declareObj != null) {
            // A null or 0 parent authority means no channel lookup is possible.
            Long taxOrganId = CommonInfoUtil.getParentTaxauthorityById(declareObj.getLong("taxauthority.id"));//查询主税务机关id
            if (taxOrganId == null || taxOrganId == 0) {
                return null;
            }
            // Looks up the enabled row for the authority and the declaration type derived from the
            // record; only "id" and "declarechannel" are loaded on the returned object.
            QFilter qFilter = new QFilter("enable", "=", "1")
                    .and(new QFilter("taxorgancopy.fbasedataid", "=", taxOrganId))
                    .and(new QFilter("taxtypecopy.fbasedataid", "=", DeclarationMainFormBusniess.getDeclareTypeByModel3(declareObj)));
            return BusinessDataServiceHelper.loadSingle(TSATE_DECLARE_CHANNEL, "id,declarechannel", new QFilter[]{qFilter});
        }
        return null;
    }

    public static DynamicObject getAreaInfo(Long sbbId) {
        // An unknown id loads null, and getAreaInfoByData returns null for it.
        DynamicObject declareObj = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbId);
        return getAreaInfoByData(declareObj);
    }

    /**
     * 根据单据获取申报基础配置中的行政区划信息
     */
    public static DynamicObject getAreaInfoByData(DynamicObject declareObj) {
        if (declareObj != null) {
            // Uses this class's own walk, which returns 0L for an id it cannot load; the 0 check
            // catches that case.
            Long taxOrganId = getParentTaxauthorityById(declareObj.getLong("taxauthority.id"));//查询主税务机关id
            if (taxOrganId == null || taxOrganId == 0) {
                return null;
            }
            String declareTypeByModel3 = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareObj);
            QFilter qFilter = new QFilter("taxorgancopy.fbasedataid", "=", taxOrganId)
                    .and(new QFilter("taxtypecopy.fbasedataid", "=", declareTypeByModel3))
                    .and(new QFilter("enable", "=", "1"));
            // First finds the enabled channel row for the authority and type, then uses its
            // channel to pick the base configuration.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(TSATE_DECLARE_CHANNEL, "id,channel,declarechannel", new QFilter[]{qFilter});
            if (obj != null) {
                QFilter baseFilter = new QFilter("taxorgan", "=", taxOrganId)
                        .and(new QFilter("declarechannel", "=", obj.getDynamicObject("declarechannel").getLong("id")));
                // Returns the base configuration for the same authority and channel, with only the
                // "xzqh" and "isspecial" fields queried.
                return QueryServiceHelper.queryOne("tsate_declare_base","xzqh,isspecial",new QFilter[]{baseFilter});
            }
            return null;
        }
        return null;
    }
}

/*
 * Checks which channel supplier may handle each declaration record, builds per-record result maps,
 * and creates or reuses a processing execution record for a declaration. Subclasses report their
 * supported suppliers through getSupportSuppliers, and validateSupplierConfig checks each record's
 * looked-up supplier against that set. Channel configuration is a map keyed by org id, each entry
 * holding a "channelinfos" list of maps with "declaretype" and "channelnumber". That configuration
 * is cached per request id. Errors are keyed by declaration id, and result maps share the keys
 * sbbid, isfail and failmsg.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.ISupplierSupport;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CacheHelper;

/**
 * 申报逻辑的基类
 * 提供一些通用的方法
 */
public abstract class TsateBaseDeclareService implements ISupplierSupport {

    /**
     * Dotted path passed to getLong to read the organization id of a declaration; ORG_NAME is read
     * only when "org" holds a referenced object.
     */
    protected static final String ORG_KEY = "org.id";
    protected static final String ORG_NAME = "org.name";

    /**
     * Prefix of the per-request cache key, which becomes "tsate_yjbs_" followed by the request id.
     */
    private static final String CHANNEL_CONFIG_KEY = "tsate_yjbs";

    /**
     *
     * 检查申报表是是否含有合法的通道
     *
     * @param declares     申报主表集合
     * @param pass       将检查通过的申报主表放进去
     * @param declareSuppliers the adaptive supplier which is support this declare.
     * @return 检查所得错误
     */
    protected Map<Long, String> validateSupplierConfig(
            List<DynamicObject> declares,
            Map<Long, SupplierEnum> declareSuppliers,
            List<DynamicObject> pass) {
        
        // Suppliers this service can handle, obtained through the ISupplierSupport contract that
        // the concrete subclass fulfils.
        Set<SupplierEnum> validSuppliers = getSupportSuppliers();
        
        Map<Long, String> erros = new HashMap<>(8);
        StringBuilder erromsg;
        for (DynamicObject declare : declares) {
            Long id = declare.getLong("id");

            // A fresh builder per record, so each message starts with that record's own
            // description (taxpayer name, period and type name) before the reason is appended.
            erromsg = getDeclareDescr(declare);
            SupplierEnum supplier = declareSuppliers.get(id);
            // Three outcomes: no supplier mapped gives "not configured", a mapped but unsupported
            // supplier gives "not supported", and only the remaining records are added to the
            // caller's pass list.
            if (supplier == null) {
                erromsg.append(ResManager.loadKDString(" 通道未配置。", "TsateBaseDeclareService_0", "taxc-tsate-business"));
                erros.put(id, erromsg.toString());
            } else if (!validSuppliers.contains(supplier)) {
                erromsg.append(ResManager.loadKDString(" 通道不支持。", "TsateBaseDeclareService_1", "taxc-tsate-business"));
                erros.put(id, erromsg.toString());
            } else {
                pass.add(declare);
            }
        }
        // Keyed by declaration id; empty when every record passed.
        return erros;
    }

    /**
     * 检查所得数据是否成功
     *
     * @param declares         申报主表集合
     * @param declareSuppliers the adaptive supplier which is support this declare.
     * @return isfail,failmsg,sbbid
     */
    protected List<Map<String, Object>> getTaskResultBySupplierConfig(
            List<DynamicObject> declares,
            Map<Long, SupplierEnum> declareSuppliers ) {
        List<Map<String, Object>> list = new ArrayList<>(8);

        for (DynamicObject declare : declares) {
            Long id = declare.getLong("id");

            Map<String, Object> info = new HashMap<>(8);
            info.put("sbbid", declare.getLong("id"));

            // Only the presence of a mapped supplier is checked here, not whether this service
            // supports it; one map is produced per input record, in input order.
            if (declareSuppliers.get(id) == null) {
                StringBuilder failmsg = new StringBuilder();
                failmsg.append(
                    declare.getString("nsrmc"))
                    .append(ResManager.loadKDString(" 未配置通道。", "TsateBaseDeclareService_2", "taxc-tsate-business"));

                info.put("isfail", true);
                info.put("failmsg", failmsg.toString());
            } else {
                info.put("isfail", false);
                info.put("failmsg", ResManager.loadKDString("成功", "TsateBaseDeclareService_3", "taxc-tsate-business"));
            }
            list.add(info);
        }

        return list;
    }

    /**
     * 保存申报记录
     *
     * @param declare 申报表数据
     * @return Dynamicobject
     */
    protected static DynamicObject assembleDeclareRecord(DynamicObject declare, String executeType) {

        // Looks for a record of this declaration and task type number that is still in processing
        // status; if one exists it is reused with refreshed times and creator instead of creating
        // a second record.
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingle(
                "tsate_declare_record",
                MetadataUtil.getAllFieldString("tsate_declare_record"),
                new QFilter[] {
                    new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                        .and("sbbid", "=", declare.getString("id"))
                        .and("tasktype.number", "=", executeType),
                });
        if (dynamicObject != null) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("creator", RequestContext.get().getUserId());
        } else {
            // New record: copies org id and the tax period bounds, derives the declaration type,
            // and sets billstatus to "C".
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");

            DynamicObject org = declare.getDynamicObject("org");

            dynamicObject.set("org", org.getLong("id"));
            dynamicObject.set("skssqq", declare.getDate("skssqq"));
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
            dynamicObject.set("skssqz", declare.getDate("skssqz"));

            String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            dynamicObject.set("type", type);
            dynamicObject.set("billstatus", "C");

            dynamicObject.set("sbbid", declare.getString("id"));
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache(
                "tsate_tasktype",
                MetadataUtil.getAllFieldString("tsate_tasktype"),
                new QFilter[] {
                    new QFilter("number", "=", executeType)
                });
            // If the task type number is not found, executetype and tasktype stay unset but the
            // record is still saved.
            if (taskObj != null) {
                dynamicObject.set("executetype", executeType);
                dynamicObject.set("tasktype", taskObj.getLong("id"));
            }

            // 通道也写入申报记录表
            DynamicObject channelObj = TsateChannelBusiness.getChannel(declare.getLong("id"));
            // Both the channel number and its id come from the same declarechannel reference.
            if (channelObj != null) {
                dynamicObject.set("channel", channelObj.getDynamicObject("declarechannel").getString("number"));

                // 通道id
                dynamicObject.set("declarechannel",
                        channelObj.getDynamicObject("declarechannel").getLong("id"));
            }

            DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] {
                dynamicObject
            });

            dynamicObject = objs[0]; // id更新一下
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // The code rule service works on the saved object; readNumber then fetches the
            // allocated number so it can be written into billno.
            codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
            // 拿出临时编码写到billno字段
            String billNo = codeRuleService.readNumber("tsate_declare_record", dynamicObject, null);
            dynamicObject.set("billno", billNo);
        }
        // Both branches end in this save, so the caller always gets the persisted version,
        // including the billno set above for a new record.
        dynamicObject =
            ((DynamicObject[]) SaveServiceHelper.save(
                new DynamicObject[] {
                    dynamicObject
                }))[0];
        return dynamicObject;
    }

    /**
     * 从申报信息中获取具体属性的id值，属性为基础资料的，返回主键id 属性为文本框或者数字框的，返回本身值 返回类型为Long
     *
     * @param declareMain 申报信息
     * @param property 字段名称
     * @return id 主键id,以Long类型返回
     */
    protected Long getPropertyIdFromDeclare(DynamicObject declareMain, String property) {
        // Handles a field stored either as a referenced object (returns "<property>.id") or as a
        // raw Long; any other value, including null, yields null.
        Object data = declareMain.get(property);
        if (data instanceof DynamicObject) {
            return declareMain.getLong(property + ".id");
        } else if (data instanceof Long) {
            return (Long) data;
        }
        return null;
    }

    /**
     * 获取纳税主体名称
     */
    protected String getOrgNameFromDeclare(DynamicObject declareMain) {
        // Falls back to the plain nsrmc text when "org" is not a referenced object.
        Object org = declareMain.get("org");
        if (org instanceof DynamicObject) {
            return declareMain.getString(ORG_NAME);
        } else {
            return declareMain.getString("nsrmc");
        }
    }

    /**
     * 获取某个申报表数据适配的供应商
     * 目前按申报种类过滤
     *
     * @param channelInfosMaps the config obtains from system setting.
     * @param declareDyn the declare info.
     */
    protected SupplierEnum getSupplierFromConfig(Map<Long, Map<String, Object>> channelInfosMaps, DynamicObject declareDyn) {
        // Picks the first channel entry whose declaretype equals this record's type, e.g. entries
        // [{declaretype A, channelnumber X}, {declaretype A, channelnumber Y}] for a type-A record
        // give X's supplier; no config for the org or no match returns null.
        Long orgId = declareDyn.getLong(ORG_KEY);
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareDyn);

        Map<String, Object> map = channelInfosMaps.get(orgId);
        if (map != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("channelinfos");
            if (list != null) {
                for(Map<String, Object> channel : list) {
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

    /**
     * 获取某个纳税主体配置好的供应商。
     *
     * @param channelInfosMaps from system configuration page.
     * @param orgId the taxpayer's orgId that need to get supplier list.
     */
    protected Set<SupplierEnum> getSupplierFromConfig(
        Map<Long, Map<String, Object>> channelInfosMaps, Long orgId) {

        // Collects every configured supplier of the org regardless of declaration type; codes that
        // valueOfCode maps to null are skipped and the set removes duplicates. An org with no
        // config gives an empty set.
        Set<SupplierEnum> set = new HashSet<>(8);
        Map<String, Object> map = channelInfosMaps.get(orgId);
        if (map != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("channelinfos");
            if (list != null) {
                for(Map<String, Object> channel : list) {
                    String supplierCode = (String) channel.get("channelnumber");
                    SupplierEnum supplier = SupplierEnum.valueOfCode(supplierCode);
                    if (supplier != null) {
                        set.add(supplier);
                    }
                }
            }
        }

        return set;
    }

    /**
     * 生成单条申报任务结果的封装map
     */
    protected Map<String, Object> genTaskExecuteInfo(Long sbbid, Boolean isfail, String failmsg) {
        // Same key layout as the maps built in getTaskResultBySupplierConfig, so results from both
        // can be mixed in one list.
        Map<String, Object> info = new HashMap<>();
        info.put("sbbid", sbbid);
        info.put("isfail", isfail);
        info.put("failmsg", failmsg);

        return info;
    }

    /**
     * 校验纳税主体是否为可用的已经审核的纳税主体
     */
    protected void validateOrgSubject(List<DynamicObject> declareMains, Map<Long, String> failMsgs) {

        // Distinct org ids are gathered first so the main data service is queried once for all
        // records.
        Set<Long> orgIds = declareMains.stream().map(item -> getPropertyIdFromDeclare(item, "org"))
                .collect(Collectors.toSet());

        List<Long> orgIdList = new ArrayList<>(8);
        orgIdList.addAll(orgIds);
        // The ids in the result's data are the orgs that pass the taxpayer-subject check; any org
        // not returned fails.
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(orgIdList);
        Set<Long> subjectOrgIds = new HashSet<>(8);
        subjectOrgIds.addAll(result.getData());

        for (DynamicObject declareDyn : declareMains) {
            Long declareId = declareDyn.getLong("id");
            Long orgId = getPropertyIdFromDeclare(declareDyn, "org");

            // A failing record gets a message naming its nsrmc value; put replaces any earlier
            // message already stored for the same declaration id.
            if (!subjectOrgIds.contains(orgId)) {
                String orgName = declareDyn.getString("nsrmc");

                StringBuilder erro = new StringBuilder();
                erro.append(ResManager.loadKDString("可用且已审核的纳税主体才能发起操作: %s组织不符合。", "TsateBaseDeclareService_7",
                        "taxc-tsate-business", orgName));
                failMsgs.put(declareId, erro.toString());
            }
        }
    }


    /**
     * Builds "name start 至 end typeName" with both dates in the Chinese year-month-day format,
     * returned as a builder so callers can append the failure reason.
     */
    protected StringBuilder getDeclareDescr(DynamicObject declare) {

        String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        String typeName = DeclareTypeEnum.valueOfCode(type).getName();

        String skssqq = DateUtils.format(declare.getDate("skssqq"), new DateUtils().yyyymmddChinese());
        String skssqz = DateUtils.format(declare.getDate("skssqz"), new DateUtils().yyyymmddChinese());

        String orgName = declare.getString("nsrmc");

        String template = ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s",
                "TsateBaseDeclareService_5", "taxc-tsate-business");
        StringBuilder descr = new StringBuilder(String.format(template, orgName, skssqq, skssqz, typeName));

        return descr;
    }

    /**
     * Configuration is cached per request id, so within one request the first call's result is
     * reused and orgIds only matter on a cache miss.
     */
    protected Map<Long, Map<String, Object>> getOrgChannelConfigFromCache(List<Long> orgIds) {
        Map<Long, Map<String, Object>> configs;
        String requestId = RequestContext.get().getRequestId();
        String cacheStr = CacheHelper.get(getChannelConfigCacheKey(requestId));
        if (cacheStr != null) {
            configs = TsateChannelBusiness.deSerializeConfig(cacheStr);
        } else {
            configs = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
            // Stored in serialized form with an expiry of 10, in CacheHelper's time unit, and read
            // back through deSerializeConfig.
            CacheHelper.put(getChannelConfigCacheKey(requestId),
                    TsateChannelBusiness.serializeConfig(configs), 10);
        }
        return configs;
    }

    /**
     * Joins the fixed prefix and the given key with an underscore, e.g. request id "r1" gives
     * "tsate_yjbs_r1".
     */
    private String getChannelConfigCacheKey(String key) {
        StringBuilder sb = new StringBuilder(CHANNEL_CONFIG_KEY);
        sb.append("_").append(key);
        return sb.toString();
    }
}

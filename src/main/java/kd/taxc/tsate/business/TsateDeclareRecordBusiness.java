/*
 * Creates, queries and updates task execution records for declarations, and turns long logs and
 * screenshot URL lists into stored text files. Records are built either from an explicit argument
 * list, from a field map filtered against the entity's metadata, or from a task value object, and
 * receive a bill number from the code-rule service. Status changes go through load, set, update
 * helpers that route the deal log through uploadLogByLength. Logs or picture lists over 240
 * characters are uploaded, and the field keeps a file reference that getDeallogMessage and getPic
 * read back. The detaillog_tag field holds a JSON object that several methods merge keys into.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.task.TaskBaseVo;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.InputStreamUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; every method works directly on the tsate_declare_record
 * entity through the platform service helpers.
 */
public class TsateDeclareRecordBusiness {
    private static Log LOGGER = LogFactory.getLog(TsateDeclareRecordBusiness.class);
    /**
     * Entity key shared by every query, load, save and code-rule call below.
     */
    private final static String META_KEY = "tsate_declare_record";

    public static final String NUMBER = "number";
    public static final String ID = "id";
    /**
     * Upper bound in characters for the logdetail field; setLogDetail cuts longer text so the
     * result, suffix included, is exactly this long.
     */
    public static final Integer LOG_MAX_LENGTH = 1000;
    /**
     * Marker appended to a truncated log; its length is taken out of LOG_MAX_LENGTH so the total
     * does not grow.
     */
    public static final String SUFFIX = "...";

    /**
     * JSON key under which screenshot URLs are kept in piclog; addPic writes it and getPic reads
     * it, so both must use the same name.
     */
    private static final String PICLOG_URLLIST = "imageUrlList";

    /**
     * 通过申报编号和任务类型查询申报记录
     * @param sbbIds
     * @param executeType
     * @return
     */
    public static DynamicObject[] loadBySbbIdsAndExecuteType(List<String> sbbIds, ExecuteTypeEnums executeType) {
        // Filters the task type by its id (the tasktype reference), unlike the other queries,
        // which match the executetype code.
        return BusinessDataServiceHelper.load(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype",
                new QFilter[]{new QFilter("sbbid", "in", sbbIds).and("tasktype", "=", executeType.getId())});
    }

    /**
     * 根据申报编号和状态查询记录，按照createtime降序查询
     *
     * @param sbbid
     * @param status
     * @param executeType
     */
    public static DynamicObjectCollection queryBySbbIdExecuteStatusDescByCreateTime(String sbbid, ExecuteStatusEnum status, ExecuteTypeEnums executeType) {
        // Sorted newest first, so index 0 of the result is the latest record for that declaration
        // in the given status and type.
        return QueryServiceHelper.query(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype",
                new QFilter[]{new QFilter("sbbid", "=", sbbid).and("executestatus", "=", status.getCode()).and("executetype", "=", executeType.getExecuteType())}, "createtime desc");
    }

    /**
     * 查询超时和超过指定执行时间但未结束的任务
     *
     * @param timeOut      超时时间
     * @param beforeRunTime 超过多久
     * @param supplier     云平台
     * @param executeType  任务类型
     * @return
     */
    public static DynamicObjectCollection queryRunningRecord(Long timeOut, Long beforeRunTime, SupplierEnum supplier, ExecuteTypeEnums executeType) {
        // Only records still in PROCESSING are candidates; finished ones are ignored whatever
        // their age.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("channel", "=", supplier.getCode());
        filter.and("executetype", "=", executeType.getExecuteType());
        // Both limits are milliseconds subtracted from now; with timeOut 3,600,000 and
        // beforeRunTime 300,000 the window covers records created between 60 and 5 minutes ago.
        Date timeout = new Date(System.currentTimeMillis() - timeOut);
        Date beforeTimeOut = new Date(System.currentTimeMillis() - beforeRunTime);
        // The lower bound comes from timeOut and the upper from beforeRunTime, so timeOut must be
        // the larger value or the range is empty.
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforeTimeOut);
        return QueryServiceHelper.query(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype",
                new QFilter[]{filter});
    }

    /**
     * 查询超时和超过指定执行时间但未结束的任务
     *
     * @param timeOut       超时时间
     * @param beforeRunTime 超过多久
     * @return
     */
    public static DynamicObjectCollection queryAllRunningRecordByTimeOrSbbid(Long timeOut, Long beforeRunTime, List<ExecuteTypeEnums> executeTypes, List<Long> sbbIds) {
        // Base condition is PROCESSING status; the type and time conditions are then added to this
        // same filter.
        QFilter timeFilter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        // An empty or null type list adds no type condition, so running records of every type
        // match.
        if (CollectionUtils.isNotEmpty(executeTypes)) {
            List<String> executeTypesCode = executeTypes.stream().map(ExecuteTypeEnums::getExecuteType).collect(Collectors.toList());
            timeFilter.and("executetype", "in", executeTypesCode);
        }
        // Same millisecond window as queryRunningRecord: created no earlier than now minus timeOut
        // and no later than now minus beforeRunTime.
        Date timeout = new Date(System.currentTimeMillis() - timeOut);
        Date beforeTimeOut = new Date(System.currentTimeMillis() - beforeRunTime);
        timeFilter.and("createtime", ">=", timeout);
        timeFilter.and("createtime", "<=", beforeTimeOut);
        if (CollectionUtils.isNotEmpty(sbbIds)) {
            // A copy of the filter built so far is narrowed by sbbid and then OR-ed onto the
            // original, so the id condition is added as an alternative branch rather than an extra
            // AND on timeFilter.
            QFilter sbbFilter = timeFilter.__copy(false);
            // Ids are turned into strings because sbbid is compared as text, as getRecordBySbbid
            // does too.
            sbbFilter = sbbFilter.and("sbbid", "in", sbbIds.stream().map(sbbid -> sbbid + "").collect(Collectors.toList()));
            timeFilter.or(sbbFilter);
        }

        return QueryServiceHelper.query(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype",
                new QFilter[]{timeFilter});
    }

    /**
     * 设置日志内容
     *
     * @param dynamicObject
     * @param log
     */
    public static void setLogDetail(DynamicObject dynamicObject, StringBuilder log) {
        // A null builder or one holding only whitespace leaves logdetail untouched instead of
        // clearing it.
        if (log == null) {
            return;
        }
        String logDetail = log.toString();
        if (StringUtils.isBlank(logDetail)) {
            return;
        }
        setLogDetail(dynamicObject, logDetail);
    }

    /**
     * 设置日志内容
     *
     * @param dynamicObject
     * @param logDetail     日志
     */
    public static void setLogDetail(DynamicObject dynamicObject, String logDetail) {
        // Blank text leaves the existing logdetail value in place.
        if (StringUtils.isBlank(logDetail)) {
            return;
        }
        // Example: a 1,500-character log becomes its first 997 characters plus "...", 1,000 in
        // all; a log of exactly 1,000 characters is kept whole.
        if (logDetail.length() > LOG_MAX_LENGTH) {
            logDetail = logDetail.substring(0, LOG_MAX_LENGTH - SUFFIX.length()) + SUFFIX;
        }
        dynamicObject.set("logdetail", logDetail);
    }

    /**
     * 拼装申报记录表数据,生成申报记录表dynamicObject数据
     *
     * @param orgId
     * @param type
     * @return
     */
    public static DynamicObject assembleDeclareRecord(String orgId, ExecuteTypeEnums type, SupplierEnum supplier) {
        // 初步表单数据构建
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(META_KEY);
        //组织
        dynamicObject.set("org", orgId);
        //所属期起
        dynamicObject.set("skssqq", null);
        //创建时间
        dynamicObject.set("createtime", new Date());
        //创建人
        dynamicObject.set("creator", RequestContext.get().getUserId());
        //执行状态
        dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        //所属期止
        dynamicObject.set("skssqz", null);
        //申报类型
        dynamicObject.set("type", null);
        //单据状态
        dynamicObject.set("billstatus", "C");
        //任务类型
        dynamicObject.set("executetype", type.getExecuteType());
        // Both the task type id and its executetype code are stored, so queries by either field
        // find the record.
        dynamicObject.set("tasktype", type.getId());
        //申报渠道
        dynamicObject.set("channel", supplier.getCode());
        // The channel is also kept twice, as the supplier code in channel and the supplier id in
        // declarechannel.
        dynamicObject.set("declarechannel", supplier.getId());
        // The record is saved first and the saved copy is used from here on, so numbering and the
        // later update run on the persisted object.
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];

        // 获取编码规则，自动生成单据编码
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // getNumber is called before readNumber, and the number returned by readNumber becomes
        // billno; update then writes billno, which the first save did not include.
        codeRuleService.getNumber(META_KEY, dynamicObject, null);
        String billNo = codeRuleService.readNumber(META_KEY, dynamicObject, null);
        dynamicObject.set("billno", billNo);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }


    /**
     * 通过申报编号查询申报记录
     *
     * @param sbbid
     * @param declareStatus
     * @return
     */
    public static DynamicObject getRecordBySbbid(Long sbbid, DeclareStatusEnum declareStatus) {
        // sbbid is matched as text, hence the string concatenation on the Long.
        QFilter q = new QFilter("sbbid", "=", sbbid + "");
        /**
         *申报记录的可能状态变少了，所以申报状态成功或失败时，按照执行记录的来查询
         */
        if (declareStatus != null) {
            // Without a status every record for the declaration matches; with one, DECLARED looks
            // for SUCCESS, DECLAREFAILED for FAIL and any other status for PROCESSING.
            ExecuteStatusEnum executeStatus = getExecuteStatusByDeclareStatus(declareStatus);
            q.and("executestatus", "=", executeStatus.getCode());
        }
        // Newest first; only the latest match is returned, and null when none exist.
        DynamicObjectCollection dyns = QueryServiceHelper.query(META_KEY, MetadataUtil.getAllFieldString(META_KEY), new QFilter[]{q}, "createtime desc");
        if (dyns.size() > 0) {
            return dyns.get(0);
        }
        return null;
    }

    /**
     * 通过业务执行记录id
     *
     * @param recordId
     * @return
     */
    public static DynamicObject getRecordById(Long recordId) {
        // Loads the importlogs entry rows and logdetail as well, so callers can edit the entries
        // and the truncated log on the returned object.
        return BusinessDataServiceHelper.loadSingle(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,logdetail", new QFilter[]{new QFilter("id", "=", recordId)});

    }

    /**
     * 通过ids批量查询申报记录
     *
     * @param recordIds
     * @return
     */
    public static DynamicObject[] getRunningRecordByIds(List<Long> recordIds) {
        // Ids whose records are no longer PROCESSING are left out of the result.
        return BusinessDataServiceHelper.load(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,logdetail", new QFilter[]{new QFilter("id", "in", recordIds).and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())});

    }


    /**
     * 通过业务执行记录id和执行状态
     *
     * @param recordId
     * @return
     */
    public static DynamicObject getRecordByIdAndStatus(Long recordId, ExecuteStatusEnum executeStatus) {
        // Returns a record only when it has this id and is still in the given status; the field
        // list here has no logdetail.
        return BusinessDataServiceHelper.loadSingle(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log",
                new QFilter[]{new QFilter("id", "=", recordId).and("executestatus", "=", executeStatus.getCode())});

    }

    /**
     * 获取到deallog中的返回内容
     * 如果已经有日志信息记录
     *
     * @param dyn
     * @return
     */
    public static String getDeallogMessage(DynamicObject dyn) {
        // deallog holds either the log text itself or "FILE:" plus a URL, the form uploadLog
        // writes for long logs.
        String data = dyn.getString("deallog");
        StringBuilder message = new StringBuilder();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(data)) {
            String log = null;
            if (data.startsWith("FILE:")) {
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                // substring(5) drops the five-character "FILE:" prefix, leaving the stored file
                // URL.
                InputStream in = fileService.getInputStream(data.substring(5));
                log = InputStreamUtils.getStringByInputStream(in);

            } else {
                log = data;
            }
            message.append(log);
        }
        // A blank deallog gives an empty string, not null.
        return message.toString();
    }

    /**
     * 通过业务字段属性查询业务执行记录
     *
     * @param orgId
     * @param taskCode
     * @param channelCode
     * @param executeStatus
     * @return
     */

    public static DynamicObject getRecordByBusinessField(String orgId, String taskCode, String channelCode, ExecuteStatusEnum executeStatus) {
        // A null org yields null at once; an org id that is not numeric fails in Long.valueOf.
        if (orgId == null) {
            return null;
        }
        QFilter q = new QFilter("org", "=", Long.valueOf(orgId)).and("executetype", "=", taskCode).and("executestatus", "=", executeStatus.getCode())
                .and("channel", "=", channelCode);
        // Newest first; the latest record matching org, type code, status and channel is returned,
        // or null if there is none.
        DynamicObjectCollection dyns = QueryServiceHelper.query(META_KEY, MetadataUtil.getAllFieldString(META_KEY), new QFilter[]{q}, "createtime desc");
        if (CollectionUtils.isEmpty(dyns)) {
            return null;
        }
        return dyns.get(0);
    }

    /**
     * 根据申报编号判断有无执行日志
     *
     * @param sbbid
     * @param declareStatus
     * @return
     */
    public static boolean existLogInfo(Long sbbid, DeclareStatusEnum declareStatus) {
        // Uses the same status mapping as getRecordBySbbid, so only the newest matching record is
        // checked.
        DynamicObject obj = TsateDeclareRecordBusiness.getRecordBySbbid(sbbid, declareStatus);
        if (obj == null) {
            return false;
        } else if (StringUtils.isNotEmpty(obj.getString("deallog"))) {
            return true;
        }
        return false;
    }

    /**
     * 通过申报状态获取执行记录状态
     *
     * @param declareStatus
     * @return
     */
    public static ExecuteStatusEnum getExecuteStatusByDeclareStatus(DeclareStatusEnum declareStatus) {
        // Only DECLARED and DECLAREFAILED have their own result; every other value, null included,
        // maps to PROCESSING.
        if (DeclareStatusEnum.DECLARED == declareStatus) {
            return ExecuteStatusEnum.SUCCESS;
        } else if (DeclareStatusEnum.DECLAREFAILED == declareStatus) {
            return ExecuteStatusEnum.FAIL;
        } else {
            return ExecuteStatusEnum.PROCESSING;
        }
    }

    /**
     * 执行记录保存
     *
     * @param orgid
     * @param sbqj
     * @param executestatus
     * @param taskObj
     * @param channelObj
     * @return
     */
    public static DynamicObject save(Long orgid, Date sbqj, ExecuteStatusEnum executestatus, DynamicObject taskObj, DynamicObject channelObj) {
        Date createTime = new Date();
        // The creator is stored as the current user id in string form.
        String creatorId = RequestContext.get().getCurrUserId() + "";
        // Channel code and task type code come from each object's number field, and their ids from
        // the id field.
        String channel = channelObj.getString(NUMBER);
        Long declarechannel = channelObj.getLong(ID);
        String executetype = taskObj.getString(NUMBER);
        Long tasktype = taskObj.getLong(ID);
        return save(orgid, createTime, creatorId, executestatus, sbqj, channel, declarechannel, executetype, tasktype);
    }

    /**
     * Builds and persists the record through newObject without tax period dates, then saves it
     * again so the generated bill number is stored too.
     */
    public static DynamicObject save(Long orgid, Date createTime, String creatorId, ExecuteStatusEnum executestatus, Date sbqj, String channel, Long declarechannel, String executetype, Long tasktype) {
        DynamicObject dynamicObject = TsateDeclareRecordBusiness.newObject(orgid, createTime, creatorId, executestatus, sbqj, null, null, channel, declarechannel, executetype, tasktype);
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{dynamicObject})[0];
    }

    /**
     * Builds a record from arbitrary key/value pairs without saving it; the caller must save, as
     * saveNewRecordByTaskBaseVo does.
     */
    public static DynamicObject newObjectByMetakey(Map<String, Object> map) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(META_KEY);
        String fieldsStr = MetadataUtil.getAllFieldString(META_KEY);
        // Field names come from the entity metadata; map keys that are not fields are dropped
        // silently, so a misspelled key has no effect.
        Set<String> fields = Arrays.stream(fieldsStr.split(",")).collect(Collectors.toSet());
        for (Map.Entry<String, Object> kv : map.entrySet()) {
            if (fields.contains(kv.getKey())) {
                record.set(kv.getKey(), kv.getValue());
            }
        }
        // billstatus is forced to "C" after the copy, overriding any value passed in the map.
        record.set("billstatus", "C");
        // 获取编码规则，自动生成单据编码
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The bill number is generated here, on the unsaved object, unlike assembleDeclareRecord,
        // which numbers after saving.
        codeRuleService.getNumber(META_KEY, record, null);
        String billNo = codeRuleService.readNumber(META_KEY, record, null);
        record.set("billno", billNo);
        String executestatus = record.getString("executestatus");
        // A missing or empty status defaults to PROCESSING, as in the other builders.
        if (executestatus == null || executestatus.length() == 0) {
            record.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        }
        // When declarechannel resolves to a supplier, its code overwrites any channel given in the
        // map, keeping the two channel fields consistent.
        SupplierEnum supplier = SupplierEnum.valueOfId(record.getLong("declarechannel"));
        if (supplier != null) {
            record.set("channel", supplier.getCode());
        }
        // Likewise a resolvable tasktype id sets executetype, overriding the map's executetype
        // value.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfId(record.getLong("tasktype"));
        if (executeType != null) {
            record.set("executetype", executeType.getExecuteType());
        }

        // Checks the map, not the record, so an explicit creator of null is kept and no
        // current-user default is applied.
        if (!map.containsKey("creator")) {
            record.set("creator", RequestContext.get().getCurrUserId());
        }
        //查询操作默认结果，里面包含任务请求参数
        record.set("detaillog_tag", map.get("detaillog_tag"));
        return record;
    }

    /**
     * 记录日志
     *
     * @param log
     * @param id
     */
    public static void dealDetailLog(String log, Long id) {
        // Nothing is loaded or saved when the id fails the non-empty check.
        if (EmptyCheckUtils.isNotEmpty(id)) {
            DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, META_KEY);
            if (StringUtils.isNotBlank(recordObj.getString("detaillog_tag"))) {
                // Plain-text append: the new log goes on its own line after the existing tag
                // content, using the platform line separator.
                StringBuilder recordLog = new StringBuilder(recordObj.getString("detaillog_tag")).append(System.getProperty("line.separator"));
                recordLog.append(log);
                recordObj.set("detaillog_tag", recordLog.toString());
            } else {
                recordObj.set("detaillog_tag", log);
            }
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    /**
     * 记录日志
     *
     * @param logData
     * @param id
     */
    public static void dealDetailLog(Object logData, Long id, String key, String dealLog) {
        // Quietly does nothing when no record has this id.
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, META_KEY);
        if (recordObj != null) {
            if (StringUtils.isNotEmpty(dealLog)) {
                // The deal log goes through the same inline-or-file routing as the status updates.
                uploadLogByLength(dealLog, recordObj);
            }
            JSONObject detailLogTagJson = new JSONObject();
            String detailLogTag = recordObj.getString("detaillog_tag");
            if (StringUtils.isNotBlank(detailLogTag)) {
                // An existing tag is parsed as a JSON object so the new key is merged; the tag
                // must hold a JSON object or parsing fails.
                detailLogTagJson = JSON.parseObject(detailLogTag);
            }
            // Replaces any earlier value under the same key; example: a tag {"requestData":{...}}
            // with key "result" becomes {"requestData":{...},"result":logData}.
            detailLogTagJson.put(key, logData);
            recordObj.set("detaillog_tag", JSON.toJSONString(detailLogTagJson));
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    /**
     * 记录日志
     *
     * @param detailLog
     * @param id
     */
    public static void dealDetailLog(Map<String, Object> detailLog, Long id, String dealLog) {
        // Same flow as the single-key variant, but merges a whole map at once.
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, META_KEY);
        if (recordObj != null) {
            if (StringUtils.isNotEmpty(dealLog)) {
                uploadLogByLength(dealLog, recordObj);
            }
            JSONObject detailLogTagJson = new JSONObject();
            String detailLogTag = recordObj.getString("detaillog_tag");
            if (StringUtils.isNotBlank(detailLogTag)) {
                detailLogTagJson = JSON.parseObject(detailLogTag);
            }
            // Every entry of the map is added, replacing existing keys with the same name.
            detailLogTagJson.putAll(detailLog);
            recordObj.set("detaillog_tag", JSON.toJSONString(detailLogTagJson));
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    /**
     * 新建TsateDeclareRecord对象
     *
     * @param map
     * @return
     */
    @Deprecated
    public static DynamicObject newObject(Map<String, Object> map) {
        // Reads map keys that differ from the field names (orgid, creatorid, channelnumber,
        // channelid, tasktypeid, declaretype), so a map made for newObjectByMetakey does not fit
        // here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(META_KEY);
        dynamicObject.set("org", map.get("orgid"));
        dynamicObject.set("createtime", map.get("createtime"));
        Object creatorid = map.get("creatorid");
        // A creatorid present in the map wins; otherwise the current user is the creator.
        if (creatorid != null) {
            dynamicObject.set("creator", map.get("creatorid"));
        } else {
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        }
        Object executestatus = map.get("executestatus");
        if (executestatus == null) {
            executestatus = ExecuteStatusEnum.PROCESSING.getCode();
        }
        dynamicObject.set("executestatus", executestatus);
        dynamicObject.set("sbqj", map.get("sbqj"));
        dynamicObject.set("skssqq", map.get("skssqq"));
        dynamicObject.set("skssqz", map.get("skssqz"));
        dynamicObject.set("channel", map.get("channelnumber"));
        dynamicObject.set("declarechannel", map.get("channelid"));
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", map.get("executetype"));
        dynamicObject.set("tasktype", map.get("tasktypeid"));
        dynamicObject.set("taxtype", map.get("taxtype"));
        dynamicObject.set("type", map.get("declaretype"));
        // Saved before numbering so the code rule sees the persisted object.
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        // 获取编码规则，自动生成单据编码
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        codeRuleService.getNumber(META_KEY, dynamicObject, null);
        String billNo = codeRuleService.readNumber(META_KEY, dynamicObject, null);
        // billno is set only on the returned object; this method does not save it again, so the
        // caller must persist it.
        dynamicObject.set("billno", billNo);
        return dynamicObject;
    }

    /**
     * 新建TsateDeclareRecord对象
     */
    @Deprecated
    public static DynamicObject newObject(Long orgid, Date createTime, String creatorId, ExecuteStatusEnum executestatus, Date sbqj, Date skssqq,
                                          Date skssqz, String channel, Long declarechannel, String executetype, Long tasktype) {
        // Positional counterpart of the map variant; it saves the record, numbers it, and likewise
        // leaves billno unsaved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(META_KEY);
        dynamicObject.set("org", orgid);
        dynamicObject.set("createtime", createTime);
        dynamicObject.set("creator", creatorId);
        // A null status means PROCESSING.
        if (executestatus == null) {
            executestatus = ExecuteStatusEnum.PROCESSING;
        }
        dynamicObject.set("executestatus", executestatus.getCode());
        dynamicObject.set("sbqj", sbqj);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("channel", channel);
        dynamicObject.set("declarechannel", declarechannel);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", executetype);
        dynamicObject.set("tasktype", tasktype);
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        // 获取编码规则，自动生成单据编码
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        codeRuleService.getNumber(META_KEY, dynamicObject, null);
        String billNo = codeRuleService.readNumber(META_KEY, dynamicObject, null);
        dynamicObject.set("billno", billNo);
        return dynamicObject;
    }

    /**
     * @param recordId
     * @param dealLog
     * @param detailLog
     * @param executeStatus
     */
    public static void updateRecord(Long recordId, String dealLog, String detailLog,
                                    ExecuteStatusEnum executeStatus) {
        // Each argument is optional: a null status or an empty log leaves that field as it was.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        if (executeStatus != null) {
            record.set("executestatus", executeStatus.getCode());
        }
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)) {
            // A long deal log may be stored as a file reference, and logdetail always receives a
            // copy cut to 1,000 characters.
            uploadLogByLength(dealLog, record);
        }
        SaveServiceHelper.update(record);
    }

    public static void updateRecords(List<DynamicObject> records) {
        // Writes the given objects as they are, with no validation or status changes.
        SaveServiceHelper.update(records.toArray(new DynamicObject[records.size()]));
    }

    /**
     * 更新日志记录
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     * @param executeStatus
     */
    public static void updateRecordByBoolean(Long recordId, String dealLog, String detailLog,
                                             Boolean executeStatus) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        // True stores SUCCESS, false FAIL, and null leaves the status unchanged while the logs are
        // still applied.
        if (executeStatus != null) {
            if (executeStatus) {
                record.set("executestatus", ExecuteStatusEnum.SUCCESS.getCode());
            } else {
                record.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
            }
        }
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)) {
            uploadLogByLength(dealLog, record);
        }
        SaveServiceHelper.update(record);
    }

    public static void uploadLogByLength(String log, DynamicObject record) {
        // A blank log changes neither deallog nor logdetail.
        if (StringUtils.isBlank(log)) {
            return;
        }
        //该字段长度只有256，需判断日志长度，超过采用文件记录，否则直接字段存储
        uploadLog(log, record);
    }

    /**
     * 上传日志到文件
     *
     * @param log
     * @param dynamicObject
     */
    private static void uploadLog(String log, DynamicObject dynamicObject) {
        //发送执行日志对报文进行删减处理
        setLogDetail(dynamicObject, log);
        // The limit counts characters, not UTF-8 bytes; example: a 300-character log goes to a
        // file and a 200-character one is stored inline.
        if (log.length() > 240) {
            //将日志内容生成为txt文件
            try (InputStream is = new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8));) {
                String billNo = dynamicObject.getString("billno");
                // Without a bill number there is no file name, so the method returns and deallog
                // keeps its previous value.
                if (StringUtils.isBlank(billNo)) {
                    return;
                }

                if (log == null || !StringUtils.isNotEmpty(log)) {
                    LOGGER.info(ResManager.loadKDString("日志信息为空不记录", "TsateDeclareRecordBusiness_0", "taxc-tsate-business"));
                    dynamicObject.set("deallog", "");
                    return;
                }
                // One file per record named after its bill number; a later long log for the same
                // record uses the same path.
                String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("billno");
                String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("billno") + ".txt", is);
                // The "FILE:" prefix is what getDeallogMessage looks for to load the text back
                // from file storage.
                dynamicObject.set("deallog", "FILE:" + url);
            } catch (IOException e) {
                LOGGER.error("uploadLog error", e.getMessage());
            }
        } else {
            dynamicObject.set("deallog", log);
        }

    }

    /**
     * 任务失败更新记录
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void failRecord(Long recordId, String dealLog, String detailLog) {
        // Passes a null tag, so detaillog_tag keeps its current value.
        failRecord(recordId, dealLog, detailLog, null);
    }

    /**
     * 任务失败更新记录
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void failRecord(Long recordId, String dealLog, String detailLog, String detailLogtag) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        // The status is set to FAIL unconditionally; the log arguments are each applied only when
        // non-empty.
        record.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)) {
            uploadLogByLength(dealLog, record);
        }
        if (StringUtils.isNotEmpty(detailLogtag)) {
            // Replaces the whole tag rather than merging into its JSON, unlike dealDetailLog.
            record.set("detaillog_tag", detailLogtag);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * @param result
     * @param recordId
     */
    public static void updateRecordByTaxResult(TaxResult result, Long recordId) {

        // The result message is always written as the deal log, with SUCCESS or FAIL from
        // isSuccess; detaillog is left alone.
        if (result.isSuccess()) {
            updateRecord(recordId, result.getMessage(), null, ExecuteStatusEnum.SUCCESS);
        } else {
            updateRecord(recordId, result.getMessage(), null, ExecuteStatusEnum.FAIL);
        }
    }

    /**
     * 成功的结果记录
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void successRecord(Long recordId, String dealLog, String detailLog, String detailLogTag) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        // Mirrors failRecord with SUCCESS; a non-empty tag argument replaces the whole
        // detaillog_tag.
        record.set("executestatus", ExecuteStatusEnum.SUCCESS.getCode());
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)) {
            uploadLogByLength(dealLog, record);
        }
        if (StringUtils.isNotEmpty(detailLogTag)) {
            record.set("detaillog_tag", detailLogTag);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 是否有正在执行任务超过一定时间
     *
     * @param orgids
     * @param timeout
     * @return
     */
    public static List<DynamicObject> checkTimeoutRecord(List<Long> orgids, Long timeout, List<DynamicObject> taskType) {
        // The candidate records come from the checklist helper for the given orgs and task types.
        DynamicObject[] originDatas = TsateDeclareChecklistBusiness.getExistTask(orgids, taskType);

        List<DynamicObject> timeoutList = new ArrayList<>(8);
        List<DynamicObject> normalList = new ArrayList<>(8);
        for (DynamicObject obj : originDatas) {
            Date startTime = obj.getDate("createtime");
            //超时时间判断，如果超过timeout直接设为超时任务
            if (startTime != null && (System.currentTimeMillis() - startTime.getTime()) > timeout) {
                obj.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
                obj.set("detailLog", ResManager.loadKDString("任务超时", "TsateDeclareRecordBusiness_1", "taxc-tsate-business"));
                obj.set("dealLog", ResManager.loadKDString("任务超时", "TsateDeclareRecordBusiness_1", "taxc-tsate-business"));
                // The tag message includes the timeout value, so the configured limit can be read
                // from the record.
                obj.set("detaillog_tag", ResManager.loadKDString("任务超时%s", "TsateDeclareRecordBusiness_6", "taxc-tsate-business", timeout));
                timeoutList.add(obj);
            } else {
                normalList.add(obj);
            }
        }
        if (timeoutList.size() > 0) {
            // Timed-out records are saved as FAIL in one batch; only records still in progress are
            // returned.
            SaveServiceHelper.update(timeoutList.toArray(new DynamicObject[0]));
        }
        return normalList;
    }

    public static boolean matchDeclareMain(DynamicObject declareMain, DynamicObject declareRecord) {
        Date skssqq1 = declareMain.getDate("skssqq");
        Date skssqz1 = declareMain.getDate("skssqz");
        Long orgId1 = declareMain.getLong("org");
        Date skssqq2 = declareRecord.getDate("skssqq");
        Date skssqz2 = declareRecord.getDate("skssqz");
        Long orgId2 = declareRecord.getLong("org");
        // The org is compared first; the tax period start and end dates must then give the same
        // formatted text.
        if (orgId1.compareTo(orgId2) != 0) {
            return false;
        }
        if (!DateUtils.format(skssqq1).equals(DateUtils.format(skssqq2))) {
            return false;
        }
        if (!DateUtils.format(skssqz1).equals(DateUtils.format(skssqz2))) {
            return false;
        }
        return true;

    }

    public static void appendDetailLog(Long recordId, String detailLog) {
        // A null id, or an id with no record, does nothing.
        if (recordId == null) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        if (record == null) {
            return;
        }
        if (StringUtils.isNotEmpty(detailLog)) {
            // Appends directly, with no separator, to the existing tag; a null tag counts as
            // empty.
            StringBuilder logs = new StringBuilder(StringUtils.defaultString(record.getString("detaillog_tag")));
            logs.append(detailLog);
            record.set("detaillog_tag", logs.toString());
            SaveServiceHelper.update(record);
        }
    }

    public static DynamicObject newSbbfileObjectByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
        // Without a tax type or declare type the type is derived from the declaration itself.
        return newSbbfileObjectByDeclaremain(declaremain, supplier, null, null);
    }

    public static DynamicObject newSbbfileObjectByDeclaremain(DynamicObject declaremain, SupplierEnum supplier, Long taxTypeId, DeclareTypeEnum declareType) {
        // The record is always of the SBBFILE task type, with its id and code both set.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.SBBFILE;
        Map<String, Object> objParams = new HashMap<>(16);
        // The filing date sbrq of the declaration becomes the record's sbqj.
        objParams.put("org", DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremain, "org"));
        objParams.put("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        objParams.put("sbqj", declaremain.getDate("sbrq"));
        objParams.put("skssqq", declaremain.getDate("skssqq"));
        objParams.put("skssqz", declaremain.getDate("skssqz"));
        objParams.put("channel", supplier.getCode());
        objParams.put("declarechannel", supplier.getId());
        objParams.put("tasktype", executeType.getId());
        objParams.put("executetype", executeType.getExecuteType());
        if (declareType != null) {
            objParams.put("type", declareType.getCode());
        } else {
            // Used only when no declare type was passed in.
            objParams.put("type", DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremain));
        }
        objParams.put("taxtype", taxTypeId);
        // Returns an unsaved, numbered record.
        return newObjectByMetakey(objParams);
    }


    public static DynamicObject newRecordByTaskBaseVo(TaskBaseVo vo) {
        // Builds without saving; saveNewRecordByTaskBaseVo is the variant that persists.
        return newObjectByMetakey(newRecordByTaskBaseVoParams(vo));
    }

    public static DynamicObject saveNewRecordByTaskBaseVo(TaskBaseVo vo) {
        // Only the first element of the save result is returned, matching the single record passed
        // in.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObjectByMetakey(newRecordByTaskBaseVoParams(vo))});
        return (DynamicObject) save[0];
    }

    public static Map<String, Object> newRecordByTaskBaseVoParams(TaskBaseVo vo) {
        Map<String, Object> objParams = new HashMap<>(16);
        objParams.put("org", vo.getOrgId());
        objParams.put("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        objParams.put("channel", vo.getSupplier().getCode());
        objParams.put("declarechannel", vo.getSupplier().getId());
        objParams.put("tasktype", vo.getExecuteType().getId());
        objParams.put("executetype", vo.getExecuteType().getExecuteType());
        // The whole value object is stored under requestData in detaillog_tag as JSON, so
        // dealDetailLog can later merge results next to it.
        Map<Object, Object> requestMap = new HashMap<>(8);
        requestMap.put("requestData", vo);
        objParams.put("detaillog_tag", JSON.toJSONString(requestMap));
        return objParams;
    }

    /**
     * 添加截图信息
     *
     * @param recordId
     * @param picUrl
     */
    public static void addPic(Long recordId, List<String> picUrl) {
        // Loads the record by id; when none matches, nothing changes.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log",
                new QFilter[]{new QFilter("id", "=", recordId)});
        if (dyns.length > 0) {
            addPic(dyns[0], picUrl);
            SaveServiceHelper.update(dyns[0]);
        }
    }

    public static void addPic(DynamicObject record, List<String> picUrl) {
        // Keeps earlier URLs and adds the new ones after them; duplicates are not removed.
        List<String> urls = getPic(record);
        urls.addAll(picUrl);
        Map<String, Object> map = new HashMap<>();
        map.put(PICLOG_URLLIST, urls);
        String content = JSON.toJSONString(map);
        LOGGER.info(ResManager.loadKDString("图片信息：{}", "TsateDeclareRecordBusiness_2", "taxc-tsate-business"), content);
        // The 240-character limit matches the one used for deal logs; longer JSON is uploaded as a
        // text file named after the bill number.
        if (content.length() > 240) {
            try (InputStream is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));) {
                String billNo = record.getString("billno");
                // With a blank bill number no upload happens and the long JSON is stored inline.
                if (StringUtil.isNotBlank(billNo)) {
                    String storePath = "/taxc/tsate/data/" + billNo;
                    String url = FileUploadUtils.upload(storePath + ".txt", billNo + ".txt", is);
                    // piclog then holds the file URL instead of JSON, which getPic resolves by
                    // reading the file.
                    content = url;
                    LOGGER.info(ResManager.loadKDString("使用文件存储，图片URL：{}", "TsateDeclareRecordBusiness_3", "taxc-tsate-business"), content);
                }
            } catch (IOException e) {
                LOGGER.error("DirectDeclareLogUtils dealPicxx", e.getMessage());
            }
        }
        // The record is only changed in memory; callers must update it, as the id-based addPic
        // does.
        record.set("piclog", content);
    }

    public static void cleanPic(DynamicObject record) {
        // An empty piclog makes getPic return an empty list.
        record.set("piclog", "");
    }

    public static List<String> getPic(Long recordId) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        return getPic(dyn);
    }

    public static List<String> getPic(DynamicObject record) {
        // Always returns a mutable list, empty when there is nothing stored or it cannot be read,
        // so addPic can append to it.
        List<String> list = new ArrayList<>();
        String picLog = record.getString("piclog");
        if (StringUtil.isEmpty(picLog)) {
            return list;
        }
        Object jsonObj = null;
        try {
            // 尝试解析为 JSONObject
            jsonObj = JSON.parseObject(picLog);
        } catch (Exception e1) {
            // When piclog is not parseable JSON it is treated as a file reference, and the file's
            // text is parsed instead.
            String fileStr = FileUploadUtils.getFileString(picLog);
            if (StringUtil.isEmpty(fileStr)) {
                LOGGER.info(ResManager.loadKDString("文件内容为空", "TsateDeclareRecordBusiness_4", "taxc-tsate-business"));
                return list;
            }
            try {
                jsonObj = JSON.parseObject(fileStr);
            } catch (Exception e2) {
                LOGGER.error(ResManager.loadKDString("获取文件", "TsateDeclareRecordBusiness_5", "taxc-tsate-business"));
                return list;
            }
        }
        // URLs are read only from an imageUrlList array; a JSON object without that key yields an
        // empty list.
        if (jsonObj instanceof JSONObject) {
            JSONArray array = ((JSONObject) jsonObj).getJSONArray(PICLOG_URLLIST);
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    String url = array.getString(i);
                    list.add(url);
                }
            }
        }
        return list;
    }
}

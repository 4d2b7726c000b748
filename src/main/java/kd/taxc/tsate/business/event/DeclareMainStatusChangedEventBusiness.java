/*
 * Finds changes to the declarestatus and paystatus fields between old and new copies of
 * declaration main records and publishes them as one subscription event. An old snapshot from
 * copyData is compared with the changed object through convertDataAndSendEvent or
 * batchConvertDataAndSendEvent. buildEventData makes one map per changed field and adds common
 * fields read from the old record. The list is serialized together with a head value into a single
 * event under EVENT_NUMBER, and an empty list sends nothing.
 */
package kd.taxc.tsate.business.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.enums.StatusChangedEventEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * @description:  状态发生变化事件发送公共类
 */
public class DeclareMainStatusChangedEventBusiness {

    private static Log logger = LogFactory.getLog(DeclareMainStatusChangedEventBusiness.class);

    /**
     * Comma-separated status fields that buildEventData compares; each field that differs adds its
     * own entry, with the field name as changeType.
     */
    public static final String CHANGE_STATUS_FIELDS = "declarestatus,paystatus";

    /**
     * Event number passed to triggerEventSubscribe; the payload is JSON with the keys head and
     * changeData.
     */
    public static final String EVENT_NUMBER = "taxc_tsate_status_changed";


    /**
     * @description: 深拷贝旧数据
     * @param declare  报表主数据
     * @return
     */
    public static DynamicObject copyData(DynamicObject declare){
        // Null input returns null, and buildEventData treats a null side as having nothing to
        // compare.
        if(declare == null){
            return null;
        }
        // 只对值类型深拷贝，引用类型不处理
        CloneUtils cloneUtils = new CloneUtils(false, false);
        return (DynamicObject) cloneUtils.clone(declare);
    }

    /**
     * @description:  批量计算差异并发送消息
     * @param oldDatas : oldDatas
     * @param newDatas : newDatas
     * @return : {@link } void
     */
    public static void batchConvertDataAndSendEvent(List<DynamicObject> oldDatas, List<DynamicObject> newDatas){
        List<Map<String,String>> eventData = new ArrayList<>();
        // 按id匹配新旧数据后比对差异
        for (DynamicObject oldData : oldDatas) {
            // Pairs records whose id strings are equal by scanning every new record for each old
            // one. An old record with no match adds nothing, and an id repeated in newDatas adds
            // its changes once per match. All pairs go out in one event.
            for (DynamicObject newData : newDatas) {
                if(!StringUtil.equals(newData.getString("id"),oldData.getString("id"))){
                    continue;
                }
                eventData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData,newData));
            }
        }
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(eventData);
    }

    /**
     * @description: 单数据对比差异同时包装并发送消息
     * @param oldData : 旧数据
     * @param newData : 新数据
     * @return : {@link } void
     */
    public static void convertDataAndSendEvent(DynamicObject oldData, DynamicObject newData){

        List<Map<String,String>> eventData = DeclareMainStatusChangedEventBusiness.buildEventData(oldData,newData);

        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(eventData);
    }

    /**
     * @description:  发送消息
     * @param changeData : changeData
     * @return : {@link }
     */
    private static void convertDataAndSendEvent(List<Map<String, String>> changeData) {
        // Comparisons from single or batch calls are sent with an empty head.
        convertDataAndSendEvent(changeData,"");
    }

    /**
     * @description:  发送数据
     * @param changeData : changeData
     * @param head : head
     * @return : {@link }
     */
    public static void convertDataAndSendEvent(List<Map<String, String>> changeData,String head) {
        // A null or empty change list returns early, so no event is sent when no status field
        // changed.
        if(CollectionUtils.isEmpty(changeData)){
            return;
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("head",head);
        eventMap.put("changeData",changeData);
        try {
            logger.info("start push changeEvent");
            // Head and change list are serialized together into a single JSON payload.
            EventServiceHelper.triggerEventSubscribe(EVENT_NUMBER,SerializationUtils.toJsonString(eventMap));
        }catch (Exception e){
            logger.error("push mainStatusChangedEvent error:{}", ExceptionUtil.toString(e));
            // The failure is logged and then rethrown as KDBizException, so the caller sees the
            // publish fail instead of it being swallowed.
            throw new KDBizException("push mainStatusChangedEvent error:"+e.getMessage());
        }
    }

    /**
     * @description: 根据主表数据,包装为事件发送元数据数据
     * @param oldData : 旧数据
     * @param newData : 新数据
     * @return : {@link }
     */
    public static List<Map<String, String>> buildEventData(DynamicObject oldData,DynamicObject newData) {
        List<Map<String, String>> eventData = new ArrayList<>();
        // A missing old or new object gives an empty list instead of an error.
        if(oldData == null || newData == null){
            return eventData;
        }
        Map<String, String> commonDataMap =  buildCommData(oldData);
        String[] statusFields = CHANGE_STATUS_FIELDS.split(",");
        for (String statusField : statusFields) {
            String oldStatus = oldData.getString(statusField);
            String newStatus = newData.getString(statusField);
            // A field is reported only when both values are non-null and differ. For example,
            // paystatus going from A to B adds one map, while a null old value adds nothing.
            if(oldStatus == null || newStatus == null || oldStatus.equals(newStatus)){
                continue;
            }
            Map<String,String> dataMap = new HashMap<>();
            dataMap.put("changeType", statusField);
            dataMap.put("oldStatus", oldStatus);
            dataMap.put("newStatus", newStatus);
            // The common fields are merged after the status keys, so every change map carries
            // them.
            dataMap.putAll(commonDataMap);
            eventData.add(dataMap);
        }
        logger.info("row changeData ={}", SerializationUtils.toJsonString(eventData));
        return eventData;
    }


    /**
     * @description: 构建传递公共数据
     * @param oldData : 主表数据
     * @return : {@link } Map<String, String>
     */
    private static Map<String, String> buildCommData(DynamicObject oldData) {
        Map<String, String> commonDataMap = new HashMap<>(8);
        for (StatusChangedEventEnum eventEnum : StatusChangedEventEnum.values()) {
            String mainDataField = eventEnum.getMainDataField();
            String eventField = eventEnum.getEventField();
            // For the tpo_declare_main_tsc entity, DECLARE_TYPE takes its value from
            // templatetype.id instead of the enum's main data field.
            if("tpo_declare_main_tsc".equals(oldData.getDataEntityType().getName()) && eventEnum == StatusChangedEventEnum.DECLARE_TYPE){
                commonDataMap.put(eventField, oldData.getString("templatetype.id"));
            }else{
                String eventFieldValue = oldData.getString(mainDataField);
                commonDataMap.put(eventField, eventFieldValue);
            }
        }
        return commonDataMap;
    }
}

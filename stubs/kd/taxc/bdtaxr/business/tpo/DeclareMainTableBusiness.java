// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: publishes declaration main events on the platform's event bus.
package kd.taxc.bdtaxr.business.tpo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

public class DeclareMainTableBusiness {

    public static final String EVENT_NUMBER = "tpo_declare_main_event";

    /** Publishes {ids, modelVersion, operation, appId} under event number tpo_declare_main_event. */
    public static void triggerDeclareMainEvent(List<Long> ids, List<DynamicObject> declares, ModelVersionEnum modelVersion,
                                               DeclareOperationEnum operation, String appId, Map<String, Object> ext) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("ids", ids);
        event.put("modelVersion", modelVersion.getVersion());
        event.put("operation", operation == null ? null : operation.name());
        event.put("appId", appId);
        EventServiceHelper.triggerEventSubscribe(EVENT_NUMBER, JSON.toJSONString(event));
    }
}

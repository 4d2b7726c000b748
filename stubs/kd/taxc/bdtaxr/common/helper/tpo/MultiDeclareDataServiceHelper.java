// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: declaration mains of model 3 (tpo_declare_main_tsc) and model 2 (tsate_declare_query_list).
package kd.taxc.bdtaxr.common.helper.tpo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

public class MultiDeclareDataServiceHelper {

    public static final String MODEL3_ENTITY = "tpo_declare_main_tsc";
    public static final String MODEL2_ENTITY = "tsate_declare_query_list";

    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        return result(true, null, loadMains(new QFilter("id", "in", ids)));
    }

    public static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByIds(List<Long> ids) {
        Map<Long, ModelVersionEnum> versions = new HashMap<>();
        QFilter[] filters = new QFilter("id", "in", ids).toArray();
        for (DynamicObject row : QueryServiceHelper.query(MODEL2_ENTITY, "id", filters)) {
            versions.put(row.getLong("id"), ModelVersionEnum.MODEL2);
        }
        for (DynamicObject row : QueryServiceHelper.query(MODEL3_ENTITY, "id", filters)) {
            versions.put(row.getLong("id"), ModelVersionEnum.MODEL3);
        }
        return result(true, null, versions);
    }

    /** The model version of each declaration by its entity. */
    public static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByObjs(List<DynamicObject> declares) {
        Map<Long, ModelVersionEnum> versions = new HashMap<>();
        for (DynamicObject declare : declares) {
            String entity = declare.getDataEntityType().getName();
            if (MODEL3_ENTITY.equals(entity)) {
                versions.put(declare.getLong("id"), ModelVersionEnum.MODEL3);
            } else if (MODEL2_ENTITY.equals(entity)) {
                versions.put(declare.getLong("id"), ModelVersionEnum.MODEL2);
            }
        }
        return result(true, null, versions);
    }

    public static TaxResult<DeclareResponseModel> queryDeclareDataById(Long id) {
        List<DynamicObject> mains = loadMains(new QFilter("id", "=", id));
        if (mains.isEmpty()) {
            return result(false, "Declaration not found: " + id, null);
        }
        return result(true, null, new DeclareResponseModel(mains.get(0)));
    }

    public static TaxResult<List<DynamicObject>> updateDeclareMainTable(List<DynamicObject> declares,
                                                                        DeclareOperationEnum operation, String appId) {
        Object[] saved = SaveServiceHelper.save(declares.toArray(new DynamicObject[0]));
        return result(true, null, new ArrayList<>(Arrays.asList((DynamicObject[]) saved)));
    }

    public static TaxResult<List<DynamicObject>> queryDeclareMainTableBySbrqAndStatus(Date start, Date end,
                                                                                      List<String> declareStatus,
                                                                                      List<String> payStatus) {
        QFilter filter = new QFilter("sbrq", ">=", start).and("sbrq", "<=", end);
        return result(true, null, loadMains(statusFilter(filter, declareStatus, payStatus)));
    }

    public static TaxResult<List<DynamicObject>> queryDeclareMainTableByCreateTimeAndStatus(Date start, Date end,
                                                                                            List<String> declareStatus,
                                                                                            List<String> payStatus) {
        QFilter filter = new QFilter("createtime", ">=", start).and("createtime", "<=", end);
        return result(true, null, loadMains(statusFilter(filter, declareStatus, payStatus)));
    }

    public static TaxResult<List<DynamicObject>> queryDeclareMainTableByStatus(List<String> declareStatus,
                                                                              List<String> payStatus) {
        QFilter filter = statusFilter(null, declareStatus, payStatus);
        return result(true, null, loadMains(filter));
    }

    /** Declaration mains matching the filter (null: all): model 3 first, then model 2 of the ids not found in model 3. */
    public static List<DynamicObject> loadMains(QFilter filter) {
        QFilter[] filters = filter == null ? new QFilter[0] : filter.toArray();
        List<DynamicObject> mains = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject main : BusinessDataServiceHelper.load(MODEL3_ENTITY, allFields(MODEL3_ENTITY), filters)) {
            mains.add(main);
            ids.add(main.getLong("id"));
        }
        for (DynamicObject main : BusinessDataServiceHelper.load(MODEL2_ENTITY, allFields(MODEL2_ENTITY), filters)) {
            if (!ids.contains(main.getLong("id"))) {
                mains.add(main);
            }
        }
        return mains;
    }

    private static String allFields(String entity) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getFieldNames());
    }

    private static QFilter statusFilter(QFilter filter, List<String> declareStatus, List<String> payStatus) {
        filter = and(filter, declareStatus, "declarestatus");
        return and(filter, payStatus, "paystatus");
    }

    private static QFilter and(QFilter filter, List<String> values, String property) {
        if (values == null || values.isEmpty()) {
            return filter;
        }
        QFilter in = new QFilter(property, "in", values);
        return filter == null ? in : filter.and(in);
    }

    private static <T> TaxResult<T> result(boolean success, String message, T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(success);
        result.setMessage(message);
        result.setData(data);
        return result;
    }
}

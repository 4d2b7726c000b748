// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: copies model 2 declarations to model 3.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;

public class DeclareMainServiceHelper {

    /**
     * Copies each model 2 record to the model 3 record with the same id (made when missing):
     * the fields the two share, and templatetype = type.
     */
    public static void syncModel2DataToModel3(List<Long> ids, String appId) {
        String model2 = MultiDeclareDataServiceHelper.MODEL2_ENTITY;
        String model3 = MultiDeclareDataServiceHelper.MODEL3_ENTITY;
        List<String> model2Fields = EntityMetadataCache.getDataEntityType(model2).getFieldNames();
        Set<String> model3Fields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        model3Fields.addAll(EntityMetadataCache.getDataEntityType(model3).getFieldNames());
        List<String> shared = new ArrayList<>();
        for (String field : model2Fields) {
            if (model3Fields.contains(field) && !"id".equalsIgnoreCase(field)) {
                shared.add(field);
            }
        }

        DynamicObject[] sources = BusinessDataServiceHelper.load(model2, String.join(",", model2Fields),
                new QFilter("id", "in", ids).toArray());
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject target = BusinessDataServiceHelper.loadSingle(source.getPkValue(), model3);
            if (target == null) {
                target = BusinessDataServiceHelper.newDynamicObject(model3);
                target.set("id", source.getLong("id"));
            }
            for (String field : shared) {
                target.set(field, source.get(field));
            }
            target.set("templatetype", source.getString("type"));
            targets.add(target);
        }
        if (!targets.isEmpty()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        }
    }
}

/*
 * Reads tsate_declare_config: full entities for a set of tax office ids with an optional enable
 * filter, or one row by org.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * @description 申报配置信息
 */
public class TsateDeclareConfigBusiness {

    /***
     * 通过组织查询
     * @param taxOfficeIds 组织id
     * @param enable 是否启用
     */
    public static DynamicObject[] getByTaxOfficeIds(Long[] taxOfficeIds, Boolean enable) {
        QFilter qFilter=new QFilter("forgid","in",taxOfficeIds);
        if(enable!=null){
            // A null enable skips this filter; true and false become the stored "1" and "0".
            String enableFlag=enable?"1":"0";
            qFilter.and(new QFilter("enable","=",enableFlag));
        }
        return BusinessDataServiceHelper.load("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"), new QFilter[]{qFilter});
    }

    public static DynamicObject getOneConfigIdByOrgId(Long orgId){
        return getOneConfigByOrgId(orgId, "id");
    }

    private static DynamicObject getOneConfigByOrgId(Long orgId, String fields) {
        // Filters on org, not on forgid as getByTaxOfficeIds does, and fetches only the given
        // fields.
        return QueryServiceHelper.queryOne("tsate_declare_config", fields, new QFilter[]{new QFilter("org", "=", orgId)});
    }
}

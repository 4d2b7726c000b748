/*
 * Reads tax subject data from tctb_tax_main by organization id. getOrgInfo applies the optional
 * taxpayer and enable filters in one query and flattens each row into a map under fixed keys.
 * getByOrgId passes the same ids to TaxcMainDataServiceHelper and returns the data of its result.
 */
package kd.taxc.tsate.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * @description 纳税主体信息
 */
public class TctbTaxMainBusiness {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    /**
     * 按组织id查询纳税主体信息
     * @param orgIds 组织id
     * @param isTaxPayer 是否纳税人：null 不过滤
     * @param enable 是否启用：null 不过滤
     * @return 组织id -> id,name,number,status,istaxpayer,nsrsbh,taxofficeid,taxofficename,taxofficenumber
     */
    public static Map<Long, Map<String, Object>> getOrgInfo(Collection<Long> orgIds, Boolean isTaxPayer, Boolean enable) {
        QFilter qFilter = new QFilter("orgid", "in", orgIds);
        if (isTaxPayer != null) {
            qFilter.and(new QFilter("istaxpayer", "=", isTaxPayer));
        }
        if (enable != null) {
            // true becomes "1" and false becomes "0".
            qFilter.and(new QFilter("enable", "=", enable ? "1" : "0"));
        }
        DynamicObjectCollection taxMains = QueryServiceHelper.query(TCTB_TAX_MAIN,
                "orgid.id,orgid.name,orgid.number,status,istaxpayer,unifiedsocialcode,taxoffice.id,taxoffice.name,taxoffice.number",
                new QFilter[]{qFilter});
        // Results are keyed by org id, so if one org has two matching rows, the later one in query
        // order replaces the earlier.
        Map<Long, Map<String, Object>> orgInfos = new HashMap<>(8);
        for (DynamicObject taxMain : taxMains) {
            Long orgId = taxMain.getLong("orgid.id");
            Map<String, Object> info = new HashMap<>(16);
            info.put("id", orgId);
            info.put("name", taxMain.getString("orgid.name"));
            info.put("number", taxMain.getString("orgid.number"));
            info.put("status", taxMain.getString("status"));
            info.put("istaxpayer", taxMain.getBoolean("istaxpayer"));
            // The nsrsbh key holds the value of the unifiedsocialcode field.
            info.put("nsrsbh", taxMain.getString("unifiedsocialcode"));
            info.put("taxofficeid", taxMain.getLong("taxoffice.id"));
            info.put("taxofficename", taxMain.getString("taxoffice.name"));
            info.put("taxofficenumber", taxMain.getString("taxoffice.number"));
            orgInfos.put(orgId, info);
        }
        return orgInfos;
    }

    /**
     * 按组织id查询纳税主体
     */
    public static List<DynamicObject> getByOrgId(List<Long> orgIds) {
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds).getData();
    }
}

// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: tax main (tctb_tax_main) queries.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    private static final String ENTITY = "tctb_tax_main";

    /** The tax mains of the orgs. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        DynamicObject[] mains = BusinessDataServiceHelper.load(ENTITY,
                "id,number,name,orgid,taxoffice,istaxpayer,enable,status,unifiedsocialcode",
                new QFilter("orgid", "in", orgIds).toArray());
        return result(new ArrayList<>(Arrays.asList(mains)));
    }

    /** The org ids whose tax main is enabled, audited and a taxpayer. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        QFilter filter = new QFilter("orgid", "in", orgIds)
                .and("enable", "=", "1")
                .and("status", "=", "C")
                .and("istaxpayer", "=", Boolean.TRUE);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "orgid", filter.toArray())) {
            if (!ids.contains(row.getLong("orgid"))) {
                ids.add(row.getLong("orgid"));
            }
        }
        return result(ids);
    }

    /** The tax mains of the orgs with their general-declaration rows (qtsfentity). */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQtsfByOrgId(List<Long> orgIds) {
        DynamicObject[] mains = BusinessDataServiceHelper.load(ENTITY,
                "id,orgid,qtsfentity.effectivestart,qtsfentity.effectiveend,qtsfentity.taxperiod,qtsfentity.collectrate",
                new QFilter("orgid", "in", orgIds).toArray());
        return result(new ArrayList<>(Arrays.asList(mains)));
    }

    private static <T> TaxResult<T> result(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}

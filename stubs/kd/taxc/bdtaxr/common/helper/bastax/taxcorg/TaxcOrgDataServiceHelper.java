// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: tax registration (bastax_taxorg) queries.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    /** The tax registration of the org; success false when there is none. */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id,org,unifiedsocialcode",
                new QFilter("org", "=", orgId).toArray());
        TaxResult<DynamicObject> result = new TaxResult<>();
        result.setSuccess(taxOrg != null);
        result.setMessage(taxOrg == null ? "未找到组织" + orgId + "的税务登记信息。" : null);
        result.setData(taxOrg);
        return result;
    }
}

/*
 * Reads tax registration rows from bastax_taxorg, where the row id is the organization id.
 * getByNumber narrows by organization number and, when asked, by the org's enable flag and by
 * taxpayer status, which comes from tctb_tax_main in a second query. queryTaxTypesEnableStatus
 * loads each registration with its tax-type rows and checks whether every requested type is
 * enabled.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 税务登记信息（id 即组织id）
 */
public class BastaxTaxorgBusiness {

    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * 按组织编码查询税务登记
     * @param orgNumbers 组织编码
     * @param isTaxPayer 纳税主体是否纳税人：null 不过滤
     * @param enable 组织是否启用：null 不过滤
     * @return 行：id（组织id）,org.number
     */
    public static DynamicObjectCollection getByNumber(Collection<String> orgNumbers, Boolean isTaxPayer, Boolean enable) {
        QFilter qFilter = new QFilter("org.number", "in", orgNumbers);
        if (enable != null) {
            // Boolean true maps to "1" and false to "0", the text stored in the enable field.
            qFilter.and(new QFilter("org.enable", "=", enable ? "1" : "0"));
        }
        if (isTaxPayer != null) {
            // Taxpayer status lives on tctb_tax_main, so its orgid values are fetched first and
            // then used as an in list on org; when none match, that list is empty.
            DynamicObjectCollection taxMains = QueryServiceHelper.query("tctb_tax_main", "orgid",
                    new QFilter[]{new QFilter("istaxpayer", "=", isTaxPayer)});
            qFilter.and(new QFilter("org", "in", taxMains.stream().map(taxMain -> taxMain.getLong("orgid")).collect(Collectors.toList())));
        }
        return QueryServiceHelper.query(BASTAX_TAXORG, "id,org.number", new QFilter[]{qFilter});
    }

    /**
     * 查询组织是否启用了全部指定税种
     * @param orgIds 组织id
     * @param taxTypes 税种编码，逗号分隔
     * @return 组织id -> 是否全部启用（无税务登记的组织不返回）
     */
    public static Map<Long, Boolean> queryTaxTypesEnableStatus(List<Long> orgIds, String taxTypes) {
        // Parts are not trimmed, so "yhs, fcs" yields " fcs", which matches no stored code.
        List<String> types = Arrays.asList(taxTypes.split(","));
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id,org,taxtypeentity.taxtype,taxtypeentity.enable",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, Boolean> statusMap = new HashMap<>(8);
        for (DynamicObject taxOrg : taxOrgs) {
            Set<String> enableTypes = new HashSet<>(8);
            for (DynamicObject row : taxOrg.getDynamicObjectCollection("taxtypeentity")) {
                // Only rows whose enable is "1" count as enabled.
                if ("1".equals(row.getString("enable"))) {
                    enableTypes.add(row.getString("taxtype"));
                }
            }
            // Example: types "yhs,fcs" with only yhs enabled gives false. Two registrations of one
            // org both write here, so the last one loaded wins.
            statusMap.put(taxOrg.getLong("org.id"), enableTypes.containsAll(types));
        }
        return statusMap;
    }
}

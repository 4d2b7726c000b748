// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: writes pay vouchers onto declarations.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclarePayServiceHelper {

    /**
     * For each map (org, skssqq, skssqz, zsxm, zspm, dzsph, yzpzxh, orgname, id) writes electrictaxno = dzsph and
     * yspzno = yzpzxh (each only where given) onto the declarations of that org and period that declare the tax.
     * Success only if every map matched; data: map id -> failure text.
     */
    public static TaxResult<Map<String, Object>> setElectrictaxnoAndYspzno(List<Map<String, Object>> payInfos) {
        Map<String, Object> failures = new LinkedHashMap<>();
        StringBuilder message = new StringBuilder();
        for (Map<String, Object> payInfo : payInfos) {
            Date skssqq = (Date) payInfo.get("skssqq");
            Date skssqz = (Date) payInfo.get("skssqz");
            QFilter filter = new QFilter("org", "=", payInfo.get("org"))
                    .and("skssqq", "=", skssqq)
                    .and("skssqz", "=", skssqz);
            List<DynamicObject> declares = declaringTax(MultiDeclareDataServiceHelper.loadMains(filter),
                    (Long) payInfo.get("zsxm"), (Long) payInfo.get("zspm"));
            if (declares.isEmpty()) {
                String failure = String.format("%s %s 至 %s 未找到对应的申报表。", payInfo.get("orgname"),
                        DateUtils.format(skssqq, "yyyy-MM-dd"), DateUtils.format(skssqz, "yyyy-MM-dd"));
                failures.put(String.valueOf(payInfo.get("id")), failure);
                message.append(failure).append(System.lineSeparator());
                continue;
            }
            for (DynamicObject declare : declares) {
                if (StringUtils.isNotBlank((String) payInfo.get("dzsph"))) {
                    declare.set("electrictaxno", payInfo.get("dzsph"));
                }
                if (StringUtils.isNotBlank((String) payInfo.get("yzpzxh"))) {
                    declare.set("yspzno", payInfo.get("yzpzxh"));
                }
            }
            SaveServiceHelper.save(declares.toArray(new DynamicObject[0]));
        }
        TaxResult<Map<String, Object>> result = new TaxResult<>();
        result.setSuccess(failures.isEmpty());
        result.setMessage(message.toString());
        result.setData(failures);
        return result;
    }

    /**
     * The declarations that declare the tax item or sub-item: a ccxws one by its tcret_ccxws_zb_hb rows (taxtype is
     * the item's name; sm, where both are given, the sub-item's name), a general one by its tpo_tysbb_detail rows
     * (zspm is the sub-item's or the item's id).
     */
    private static List<DynamicObject> declaringTax(List<DynamicObject> declares, Long zsxm, Long zspm) {
        List<Long> ids = declares.stream().map(declare -> declare.getLong("id")).collect(Collectors.toList());
        List<Long> taxIds = Arrays.asList(zsxm, zspm);
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject item : QueryServiceHelper.query("bastax_taxitem", "id,name", new QFilter("id", "in", taxIds).toArray())) {
            names.put(item.getLong("id"), item.getString("name"));
        }
        Set<Long> declaring = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,sm", new QFilter("sbbid", "in", ids).toArray())) {
            String sm = row.getString("sm");
            if (names.containsKey(zsxm) && names.get(zsxm).equals(row.getString("taxtype"))
                    && (!names.containsKey(zspm) || StringUtils.isBlank(sm) || names.get(zspm).equals(sm))) {
                declaring.add(row.getLong("sbbid"));
            }
        }
        QFilter detailFilter = new QFilter("sbbid", "in", ids).and("zspm", "in", taxIds);
        for (DynamicObject row : QueryServiceHelper.query("tpo_tysbb_detail", "sbbid", detailFilter.toArray())) {
            declaring.add(row.getLong("sbbid"));
        }
        return declares.stream().filter(declare -> declaring.contains(declare.getLong("id"))).collect(Collectors.toList());
    }
}

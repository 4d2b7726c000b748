// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: writes pay vouchers onto declarations.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclarePayServiceHelper {

    /**
     * For each map (org, skssqq, skssqz, dzsph, yzpzxh, orgname, id) writes electrictaxno = dzsph and
     * yspzno = yzpzxh onto the declarations of that org and period. Success only if every map matched;
     * data: map id -> failure text.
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
            List<DynamicObject> declares = MultiDeclareDataServiceHelper.loadMains(filter);
            if (declares.isEmpty()) {
                String failure = String.format("%s %s 至 %s 未找到对应的申报表。", payInfo.get("orgname"),
                        DateUtils.format(skssqq, "yyyy-MM-dd"), DateUtils.format(skssqz, "yyyy-MM-dd"));
                failures.put(String.valueOf(payInfo.get("id")), failure);
                message.append(failure).append(System.lineSeparator());
                continue;
            }
            for (DynamicObject declare : declares) {
                declare.set("electrictaxno", payInfo.get("dzsph"));
                declare.set("yspzno", payInfo.get("yzpzxh"));
            }
            SaveServiceHelper.save(declares.toArray(new DynamicObject[0]));
        }
        TaxResult<Map<String, Object>> result = new TaxResult<>();
        result.setSuccess(failures.isEmpty());
        result.setMessage(message.toString());
        result.setData(failures);
        return result;
    }
}

/*
 * Writes the payment voucher numbers from a downloaded declare checklist back to the declaration
 * data, and queues download jobs for pending checklist executions. For the write-back, each
 * checklist entry goes through three checks that report a failure through a shared ERROR_MSG key
 * in the common map. Entries that pass become maps merged with the org data and are sent to
 * DeclarePayServiceHelper in one batch, while each failed entry adds a line to an error text. An
 * execution record is created first and updated at the end; its status is SUCCESS only when no
 * error text was built. sendDownloadQxySbqcMsg works on its own: it loads records that are still
 * processing and submits one job per record.
 */
package kd.taxc.tsate.business.checklist;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclarePayServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 扣缴信息反写
 */
public class CheckListDownloadedDataBusiness {

    /**
     * Key under which the validators leave their failure message in the common map; it is removed
     * when read, so the next entry starts without it.
     */
    private static final String ERROR_MSG = "eroMsg";
    private static final String ORG_NAME = "orgname";

    /**
     * 扣缴信息反写业务：按照电子税票号、凭证序号反填到申报表对应字段中
     */
    public static void reverseElectrictaxnoAndYspznoById(Long id, SupplierEnum supplier) {
        // An unknown id or an empty checklist fails at once, before any execution record is
        // created.
        DynamicObject payInfo = TsateDeclareChecklistBusiness.getById(id);
        if (payInfo == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应数据，请确认", "CheckListDownloadedDataBusiness_0", "taxc-tsate-business", new Object[0]));
        }
        DynamicObjectCollection payInfos = payInfo.getDynamicObjectCollection("checklist");
        if (CollectionUtils.isEmpty(payInfos)) {
            throw new KDBizException(ResManager.loadKDString("未找到对应详细数据，请确认", "CheckListDownloadedDataBusiness_1", "taxc-tsate-business", new Object[0]));
        }
        long orgId = payInfo.getLong("org.id");
        // The record is created before processing so that both the normal path and the exception
        // path can update it by its id.
        DynamicObject record = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId + "", ExecuteTypeEnums.JKPZFX, supplier);
        // Starts as FAIL, so the catch block records a failure without having to reassign it.
        ExecuteStatusEnum status = ExecuteStatusEnum.FAIL;
        try {
            // Holds the org id and name shared by every entry; the validators also write ERROR_MSG
            // here for a moment.
            Map<String, Object> commonMap = new HashMap<>(16);
            commonMap.put("org", orgId);
            commonMap.put(ORG_NAME, payInfo.getString("org.name"));
            StringBuilder errorMessage = new StringBuilder();
            List<Map<String, Object>> payInfoList = new ArrayList<>(16);
            for (DynamicObject info : payInfos) {
                validatePaidInfoAndAddData(info, errorMessage, payInfoList, commonMap);
            }
            // The service is called only when at least one entry passed; if every entry failed,
            // only the collected messages are recorded.
            if (CollectionUtils.isNotEmpty(payInfoList)) {
                TaxResult<Map<String, Object>> result = DeclarePayServiceHelper.setElectrictaxnoAndYspzno(payInfoList);
                if (!result.isSuccess()) {
                    errorMessage.append(result.getMessage());
                }
            }
            // Any entry failure or service error makes the whole run FAIL, even when other entries
            // were written back.
            if (StringUtils.isBlank(errorMessage.toString())) {
                status = ExecuteStatusEnum.SUCCESS;
            }
            TsateDeclareRecordBusiness.updateRecord(record.getLong("id"), errorMessage.toString(), "", status);
        } catch (Exception e) {
            // The record gets a generic message, while the thrown exception carries the text of
            // the cause.
            TsateDeclareRecordBusiness.updateRecord(record.getLong("id"), ResManager.loadKDString("进行缴款数据反写时出现异常。", "CheckListDownloadedDataBusiness_2", "taxc-tsate-business", new Object[0]), "", status);
            throw new KDBizException(ResManager.loadKDString("进行缴款数据反写时出现异常：%s", "CheckListDownloadedDataBusiness_3", "taxc-tsate-business", new Object[]{ExceptionUtil.toString(e)}));
        }
    }

    /**
     * 验证参数完整性并加入到反写集合中
     */
    private static void validatePaidInfoAndAddData(DynamicObject info, StringBuilder errorMessage, List<Map<String, Object>> payInfoList, Map<String, Object> commonMap) {
        // Field keys come from MetadataUtil.slipNumber applied to the checklist paths; the same
        // keys are reused in the output map.
        Date skssqq = info.getDate(MetadataUtil.slipNumber("checklist.skssqq"));
        Date skssqz = info.getDate(MetadataUtil.slipNumber("checklist.skssqz"));
        Long zsxm = info.getLong("zsxm.id");
        Long zspm = info.getLong("zspm.id");
        String yzpzxh = info.getString(MetadataUtil.slipNumber("checklist.yzpzxh"));
        String dzsph = info.getString(MetadataUtil.slipNumber("checklist.dzsph"));
        // The checks short-circuit, so only the first failing check sets ERROR_MSG. For example,
        // an entry with neither number and no tax period reports only the voucher-number message.
        if (validatePzNo(yzpzxh, dzsph, commonMap)
                && validateTaxPeriod(skssqq, skssqz, commonMap)
                && validateZsxmAndZspm(zsxm, zspm, commonMap)
        ) {
            Map<String, Object> infoMap = new HashMap<>(16);
            // Copies the org and the org name; ERROR_MSG is absent at this point, because each
            // failed entry removes it in the else branch.
            infoMap.putAll(commonMap);
            infoMap.put("id", info.getLong("id"));
            infoMap.put(MetadataUtil.slipNumber("checklist.skssqq"), skssqq);
            infoMap.put(MetadataUtil.slipNumber("checklist.skssqz"), skssqz);
            infoMap.put(MetadataUtil.slipNumber("checklist.zsxm"), zsxm);
            infoMap.put(MetadataUtil.slipNumber("checklist.zspm"), zspm);
            infoMap.put(MetadataUtil.slipNumber("checklist.yzpzxh"), yzpzxh);
            infoMap.put(MetadataUtil.slipNumber("checklist.dzsph"), dzsph);
            payInfoList.add(infoMap);
        } else {
            String prefixMsg = ResManager.loadKDString("凭证反写失败：", "CheckListDownloadedDataBusiness_4", "taxc-tsate-business", new Object[0]);
            // Adds one line per failed entry: the org name, the entry's sbsx value, the prefix,
            // then the validator message, which remove both reads and clears.
            errorMessage.append(commonMap.get(ORG_NAME)).append(info.getString(MetadataUtil.slipNumber("checklist.sbsx")))
                    .append(prefixMsg).append(commonMap.remove(ERROR_MSG)).append(System.lineSeparator());
        }
    }

    private static boolean validateZsxmAndZspm(Long zsxm, Long zspm, Map<String, Object> commonMap) {
        // Fails only when both are missing or zero; one of them is enough, so zsxm 0 with zspm 5
        // passes.
        if ((zsxm == null || zsxm == 0) && (zspm == null || zspm == 0)) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString( "缴款结果信息中征收项目、征收品目为空。", "CheckListDownloadedDataBusiness_5", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    private static boolean validateTaxPeriod(Date skssqq, Date skssqz, Map<String, Object> commonMap) {
        // Both dates are required; unlike the other checks, one missing value is enough to fail.
        if (skssqq == null || skssqz == null) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString( "缴款结果信息中所属税期起止不完整。", "CheckListDownloadedDataBusiness_6", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    private static boolean validatePzNo(String yzpzxh, String dzsph, Map<String, Object> commonMap) {
        // Either number alone is enough; blank here means null, empty or whitespace only.
        if (StringUtils.isBlank(yzpzxh) && StringUtils.isBlank(dzsph)) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中电子税票号、应税凭证号为空。", "CheckListDownloadedDataBusiness_7", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Covers every execution record in processing status whose channel is QXY and whose task type
     * is SBQC.
     */
    public static void sendDownloadQxySbqcMsg() {
        //查询申报清册执行记录，逐条提交下载任务
        DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record", "id,org,executetype,tasktype,skssqq,skssqz,type",
                new QFilter[]{new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                        .and("declarechannel.number", "=", SupplierEnum.QXY.getCode())
                        .and("tasktype.number", "=", ExecuteTypeEnums.SBQC.getExecuteType())});
        // When nothing is loaded, no job is submitted.
        if (executerecords != null && executerecords.length > 0) {
            for (DynamicObject executerecord : executerecords) {
                Map<String, Object> paramMap = new HashMap<>();
                // The taxation org is looked up for each record to supply its unified social code
                // as nsrsbh.
                TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org.id"));
                DynamicObject taxorg = taxResult.getData();
                paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                paramMap.put("recordid", executerecord.getLong("id"));
                paramMap.put("key", ExecuteTypeEnums.SBQC.getKey());
                paramMap.put("supplier", SupplierEnum.QXY.getCode());
                paramMap.put("type", executerecord.getString("type"));
                // Each job also carries the record id, the SBQC key and task id, the current user
                // and the current time.
                paramMap.put("isQuery", true);
                paramMap.put("operatorid", UserServiceHelper.getCurrentUserId());
                paramMap.put("operatetime", System.currentTimeMillis());
                paramMap.put("taskId", ExecuteTypeEnums.SBQC.getId());
                try {
                    // A failed submission is ignored, so the remaining records are still
                    // submitted.
                    JobUtils.submitJob(paramMap);
                } catch (Exception ignored) {
                }
            }
        }
    }

}

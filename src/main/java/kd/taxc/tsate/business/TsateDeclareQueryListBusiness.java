/*
 * Reads and updates forms of tsate_declare_query_list. Single lookups by id accept a string or a
 * Long and load a fixed field list. The list lookup matches org, period and type exactly and
 * returns all fields. The payer update loads a form, copies its declarer into payer and saves it.
 * Lookups by a list of ids are delegated to DeclarationMainFormBusniess.
 */
package kd.taxc.tsate.business;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * @Description 申报单据（查询列表单据）
 */
@Deprecated
public class TsateDeclareQueryListBusiness {

    private static final String ENTITY_NUMBER="tsate_declare_query_list";

    /**
     * 更新申报单缴款人为申报人
     * @param sbbId:申报表id
     */
    public static void updateDeclarePayerByDeclarer(String sbbId){
        // sbbId must be a numeric string. The whole form is loaded, payer is set to the same
        // declarer reference, and the form is then saved with update.
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbId), ENTITY_NUMBER);
        declare.set("payer",declare.getDynamicObject("declarer"));
        SaveServiceHelper.update(declare);
    }

    public static List<DynamicObject> queryMainDataBySbbId(List<Long> sbbId) {
        // Delegates entirely to DeclarationMainFormBusniess.queryByIdsThrowEx; ENTITY_NUMBER plays
        // no part here.
        return DeclarationMainFormBusniess.queryByIdsThrowEx(sbbId);
    }

    public static DynamicObject queryOneDeclareById(String sbbid) {
        // A null or empty string returns null; any other input must parse as a long.
        if(StringUtils.isNotEmpty(sbbid)){
            return queryOneDeclareById(Long.valueOf(sbbid));
        }else {
            return null;
        }
    }

    public static DynamicObject queryOneDeclareById(Long sbbid) {
        if(sbbid!=null){
            QFilter filter = new QFilter("id", "=", sbbid);
            // Loads this explicit field list rather than all fields, so a caller that needs
            // another property must add it to the list.
            return BusinessDataServiceHelper.loadSingle(ENTITY_NUMBER, "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus", new QFilter[]{filter});
        }else{
            return null;
        }
    }

    /**
     * 根据组织，所属期，类型查询申报单据列表
     */
    public static DynamicObjectCollection queryMainDataByBusinessData(Long orgId,Date skssqq,Date skssqz,String type){
        // All four conditions are exact equality, so both dates must equal the stored period
        // bounds for a form to match.
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("skssqq", "=", skssqq))
                .and(new QFilter("skssqz", "=", skssqz))
                .and(new QFilter("type", "=", type));
        return QueryServiceHelper.query(ENTITY_NUMBER, MetadataUtil.getAllFieldString(ENTITY_NUMBER), filter.toArray());
    }
}

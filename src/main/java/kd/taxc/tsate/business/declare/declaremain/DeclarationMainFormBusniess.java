/*
 * Static helpers for the tsate app that wrap the declare main table calls of
 * MultiDeclareDataServiceHelper, DeclareMainServiceHelper and DeclareMainTableBusiness. Each
 * helper turns the returned TaxResult into a thrown KDBizException, a logged fallback (null, an
 * empty list or an empty map) or a plain value. Query methods come in ThrowEx and NotThrowEx pairs
 * over the shared private queryDeclareMainByIds. Single-id variants wrap the id in a one-element
 * list and take the first row through getOneDataByResult. Sync and event methods log and swallow
 * every exception, while the update methods throw on both an exception and a failed check.
 */
package kd.taxc.tsate.business.declare.declaremain;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.tpo.DeclareMainTableBusiness;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

public class DeclarationMainFormBusniess {
    private static Log logger = LogFactory.getLog(DeclarationMainFormBusniess.class);
    /**
     * App identifier passed to the update and event-trigger calls as the calling app.
     */
    protected static final String CURRENT_APPID = "tsate";
    /**
     * Entity name that marks a model-3 declare main object; the two field readers below choose
     * their column names by comparing the object's entity type name against it.
     */
    protected static final String MODEL3_ENTITY_NUMBER = "tpo_declare_main_tsc";

    /**
     * 根据业务字段 获取id值
     */
    public static Long getPropertyIdFromDeclare(DynamicObject declareMain, String property) {
        // Handles both storage forms of the field: a referenced DynamicObject yields its id
        // through the dotted path, and a Long is returned as it is. Anything else, including null,
        // gives 0L, so callers must read 0 as no value.
        Object data = declareMain.get(property);
        if (data instanceof DynamicObject) {
            return declareMain.getLong(property + ".id");
        } else if (data instanceof Long) {
            return (Long) data;
        } else {
            return 0L;
        }
    }

    /**
     * Sends one declare main id through the model-2 to model-3 sync. The id is wrapped in a
     * one-element list because the helper takes a batch, and any failure is only logged at info
     * level so the caller's flow goes on.
     */
    public static void syncModel2DataToModel3(Long id) {
        try {
            // 数据同步
            DeclareMainServiceHelper.syncModel2DataToModel3(Lists.newArrayList(id), null);
       } catch (Exception e) {
           // 暂时不抛异常
           logger.info("2.0更新通知同步3.0接口异常：msg={}", ExceptionUtil.toString(e));
       }
    }

    /**
     * Publishes a model-2 operation event for one declare main object. A null object returns
     * without any call, and any exception from the trigger is logged instead of thrown.
     */
    public static void fireModel2DeclareMainChangeEvent(DynamicObject declare, DeclareOperationEnum operate) {
       try {
           // 2.0申报主表操作事件写入
           if (declare == null) {
               return;
           }
           // Both lists hold the single object in the same order, so the id at index 0 matches the
           // object at index 0.
           List<Long> ids = Lists.newArrayList(declare.getLong("id"));
           List<DynamicObject> declareList = Lists.newArrayList(declare);
           DeclareMainTableBusiness.triggerDeclareMainEvent(ids, declareList, ModelVersionEnum.MODEL2, operate,
                   CURRENT_APPID, null);
       } catch (Exception e) {
           // 暂时不抛异常
           logger.info("发生2.0主表状态改变失败：msg={}", ExceptionUtil.toString(e));
       }
    }


    public static DeclareResponseModel queryDeclareDataById(Long id) {
       try {
           // 数据中心查询联查下接口
           TaxResult<DeclareResponseModel>  taxResult = MultiDeclareDataServiceHelper.queryDeclareDataById(id);
           // Unlike the other queries, a failed check only logs, and getData is still returned, so
           // callers get whatever data the failed result carries. Only exceptions raised in this
           // block become a KDBizException that carries the original message.
           if (!ServiceHelperBaseUtils.checkTaxResult(taxResult)) {
               ServiceHelperBaseUtils.logTaxResultInfo(taxResult, "queryDeclareDataById");
           }
           return taxResult.getData();
       } catch (Exception e) {
           logger.info("2.0更新通知同步3.0接口异常：msg={}", ExceptionUtil.toString(e));
           throw new KDBizException("queryDeclareData error：" + e.getMessage());
       }
    }


    public static List<DynamicObject> queryByIdsThrowEx(List<Long> ids) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(ids);
        // The error text is formatted with the result's own message before
        // checkTaxResultAndThrowEx runs, and that helper decides whether to throw it.
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(listTaxResult, ResManager.loadKDString("调用申报表查询接口异常：%s", "DeclarationMainFormBusniess_0", "taxc-tsate-business", listTaxResult.getMessage()));
        return listTaxResult.getData();
    }

    /**
     * Single-id form of queryByIdsThrowEx; after the check it returns the first row, or null when
     * the result holds no rows.
     */
    public static DynamicObject queryOnByIdThrowEx(Long id) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(Collections.singletonList(id));
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(listTaxResult, ResManager.loadKDString("调用申报表查询接口异常：%s", "DeclarationMainFormBusniess_0", "taxc-tsate-business", listTaxResult.getMessage()));
        return getOneDataByResult(listTaxResult);
    }

    /**
     * Updates a batch of declare mains for the given operation. An exception from the call and a
     * result that fails checkTaxResult both end in the same localized KDBizException, so a caller
     * cannot tell the two apart by type.
     */
    public static void  updateDeclareMainTable(List<DynamicObject> declares, DeclareOperationEnum operate) {
        // Starts as null so the variable is definitely assigned for the check after the try. The
        // catch always throws, so the check only ever sees the value the call returned.
        TaxResult<List<DynamicObject>> listTaxResult = null;
        try {
            listTaxResult = MultiDeclareDataServiceHelper.updateDeclareMainTable(declares, operate, CURRENT_APPID);
        } catch (Exception e) {
            logger.error("updateSingleDeclareMainTable error{} ：", ExceptionUtil.toString(e));
            throw new KDBizException(ResManager.loadKDString("调用申报表更新接口异常", "DeclarationMainFormBusniess_1", "taxc-tsate-business"));
        }
        if (!ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryOneByIdNotThrowEx");
            throw new KDBizException(ResManager.loadKDString("调用申报表更新接口异常", "DeclarationMainFormBusniess_1", "taxc-tsate-business"));
        }
    }
    /**
     * Same flow as updateDeclareMainTable for one object wrapped in a one-element list, with the
     * same single exception for both failure paths.
     */
    public static void  updateSingleDeclareMainTable(DynamicObject declare, DeclareOperationEnum operate) {
        TaxResult<List<DynamicObject>> listTaxResult = null;
        try {
            listTaxResult = MultiDeclareDataServiceHelper.updateDeclareMainTable(Lists.newArrayList(declare), operate, CURRENT_APPID);
        } catch (Exception e) {
            logger.error("updateSingleDeclareMainTable error{} ：", ExceptionUtil.toString(e));
            throw new KDBizException(ResManager.loadKDString("调用申报表更新接口异常", "DeclarationMainFormBusniess_1", "taxc-tsate-business"));
        }
        if (!ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryOneByIdNotThrowEx");
            throw new KDBizException(ResManager.loadKDString("调用申报表更新接口异常", "DeclarationMainFormBusniess_1", "taxc-tsate-business"));
        }
    }

    /**
     * Returns null both when the check fails (after logging) and when a passing result holds no
     * rows, so null alone does not tell which case happened.
     */
    public static DynamicObject queryOneByIdNotThrowEx(Long id) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(Collections.singletonList(id));
        if(ServiceHelperBaseUtils.checkTaxResult(listTaxResult)){
            return getOneDataByResult(listTaxResult);
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryOneByIdNotThrowEx");
            return null;
        }
    }


    /**
     * Looks up the version map for one object and reads it by that object's id. A failed check or
     * an empty map logs and returns null, and a map that lacks this id also yields null through
     * Map.get.
     */
    public static ModelVersionEnum getOneModelVersionByObj(DynamicObject declare) {
        TaxResult<Map<Long, ModelVersionEnum>> result = queryModelVersionByObjs(Lists.newArrayList(declare));
        if (ServiceHelperBaseUtils.checkTaxResult(result) && !result.getData().isEmpty()) {
            return result.getData().get(declare.getLong("id"));
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(result, "getOneModelVersionByObj");
            return null;
        }
    }

    /**
     * A null object gives an empty string without any service call, and a null version also maps
     * to an empty string, so callers never receive null here.
     */
    public static String getOneModelVersionStringByObj(DynamicObject declare) {
        if (declare == null ) return "";
        ModelVersionEnum versionEnum = getOneModelVersionByObj(declare);
        return versionEnum == null ? "" : versionEnum.getVersion();
    }


    /**
     * Model-3 objects keep the declare type in the templatetype reference id, and other entities
     * keep it in the type field. mainObj must not be null, because its entity type is read first.
     */
    public static String getDeclareTypeByModel3(DynamicObject mainObj) {
        if(MODEL3_ENTITY_NUMBER.equals(mainObj.getDataEntityType().getName())){
            return mainObj.getString("templatetype.id");
        }else{
            return mainObj.getString("type");
        }
    }

    /**
     * Same entity switch for the declare method: declaremethod on model-3 objects and declaretype
     * on any other entity.
     */
    public static String getDeclareMethodByModel3(DynamicObject mainObj) {
        if(MODEL3_ENTITY_NUMBER.equals(mainObj.getDataEntityType().getName())){
            return mainObj.getString("declaremethod");
        }else{
            return mainObj.getString("declaretype");
        }
    }

     /**
      * List form of queryOneByIdNotThrowEx. A failed check logs and returns a new empty ArrayList
      * instead of null, so callers can iterate the result directly.
      */
     public static List<DynamicObject> queryByIdsNotThrowEx(List<Long> ids) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(ids);
        if(ServiceHelperBaseUtils.checkTaxResult(listTaxResult)){
            return listTaxResult.getData();
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryByIdsNotThrowEx");
            return new ArrayList<>();
        }
     }
    /**
     * 调用申报表的查询接口
     */
    private static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        return MultiDeclareDataServiceHelper.queryDeclareMainByIds(ids);
    }

    /**
     * A failed check returns a new empty HashMap without logging, unlike the list queries, which
     * log before falling back.
     */
    public static Map<Long, ModelVersionEnum> queryModelVersionByIds(List<Long> ids) {
        TaxResult<Map<Long, ModelVersionEnum>> taxResult = queryModelVersionByIdsResult(ids);
        if(ServiceHelperBaseUtils.checkTaxResult(taxResult)){
            return taxResult.getData();
        } else {
            return new HashMap<>(8);
        }

    }

    /**
     * The extra null check on the data guards the map lookup. A failed check, null data or an id
     * missing from the map all give null without logging.
     */
    public static ModelVersionEnum queryOneModelVersionById(Long id) {
        TaxResult<Map<Long, ModelVersionEnum>> taxResult = queryModelVersionByIdsResult(Collections.singletonList(id));
        if(ServiceHelperBaseUtils.checkTaxResult(taxResult) && taxResult.getData() != null){
            return taxResult.getData().get(id);
        } else {
            return null;
        }
    }


    private static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByObjs(List<DynamicObject> declares) {
        return MultiDeclareDataServiceHelper.queryModelVersionByObjs(declares);
    }

    private static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByIdsResult(List<Long> ids) {
        return MultiDeclareDataServiceHelper.queryModelVersionByIds(ids);
    }
    /**
     * CollectionUtils.isEmpty makes both a null and an empty data list give null. With several
     * rows only the first is returned; for example, rows [a, b] yield a.
     */
    private static DynamicObject getOneDataByResult(TaxResult<List<DynamicObject>> listTaxResult) {
        List<DynamicObject> resultData = listTaxResult.getData();
        if (CollectionUtils.isEmpty(resultData)) {
            return null;
        }
        return resultData.get(0);
    }

    /**
     * Passes the date range and both status lists through unchanged. On a failed check it logs
     * under this method's name and returns a new empty list.
     */
    public static List<DynamicObject> queryDeclareMainBySbrqAndStatus(Date startDate, Date endDate,
                                                                      List<String> declareStatus,
                                                                      List<String> payStatus) {
        TaxResult<List<DynamicObject>> listTaxResult = MultiDeclareDataServiceHelper.queryDeclareMainTableBySbrqAndStatus(startDate, endDate, declareStatus, payStatus);
        if(ServiceHelperBaseUtils.checkTaxResult(listTaxResult)){
            return listTaxResult.getData();
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryDeclareMainBySbrqAndStatus");
            return new ArrayList<>();
        }
    }

    /**
     * Same flow as queryDeclareMainBySbrqAndStatus, but through the helper's create-time query; a
     * failed check again logs and falls back to an empty list.
     */
    public static List<DynamicObject> queryDeclareMainByCreateTimeAndStatus(Date startDate, Date endDate,
                                                                      List<String> declareStatus,
                                                                      List<String> payStatus) {
        TaxResult<List<DynamicObject>> listTaxResult = MultiDeclareDataServiceHelper.queryDeclareMainTableByCreateTimeAndStatus(startDate, endDate, declareStatus, payStatus);
        if(ServiceHelperBaseUtils.checkTaxResult(listTaxResult)){
            return listTaxResult.getData();
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryDeclareMainByCreateTimeAndStatus");
            return new ArrayList<>();
        }
    }

    /**
     * Status-only variant with no date bounds, with the same log-and-empty-list fallback when the
     * check fails.
     */
    public static List<DynamicObject> queryDeclareMainByStatus(List<String> declareStatus, List<String> payStatus) {
        TaxResult<List<DynamicObject>> listTaxResult = MultiDeclareDataServiceHelper.queryDeclareMainTableByStatus(
                declareStatus, payStatus);
        if(ServiceHelperBaseUtils.checkTaxResult(listTaxResult)){
            return listTaxResult.getData();
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryDeclareMainByStatus");
            return new ArrayList<>();
        }
    }
}

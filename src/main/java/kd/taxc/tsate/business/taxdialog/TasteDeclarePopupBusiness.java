/*
 * Reads and updates tax office feedback popup rows in tsate_declare_popup, which are linked to
 * declarations by sbbid.
 */
package kd.taxc.tsate.business.taxdialog;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;

/**
 * @description 税局反馈弹窗数据
 */
public class TasteDeclarePopupBusiness {

    private static final String TSATE_DECLARE_POPUP = "tsate_declare_popup";

    /**
     * 查询需要设置税局反馈信息（未读）的申报表id
     */
    public static List<Long> querySbbIdsWithPopup(List<Long> ids) {
        // Matches only rows still UNREAD, whose code is "0".
        QFilter qFilter = new QFilter("sbbid", "in", ids).and(new QFilter("status", "=", PoppupStatusEnum.UNREAD.getCode()));
        // distinct collapses several unread rows of one declaration into a single id.
        return QueryServiceHelper.query(TSATE_DECLARE_POPUP, "sbbid", new QFilter[]{qFilter})
                .stream().map(row -> row.getLong("sbbid")).distinct().collect(Collectors.toList());
    }

    /**
     * 修改申报表弹窗数据的已读未读状态
     */
    public static void updatePopupDataStatusBySbbids(List<Long> ids, PoppupStatusEnum status) {
        // Loads every popup of the given ids whatever its current status, so all of them receive
        // the new status.
        DynamicObject[] popups = BusinessDataServiceHelper.load(TSATE_DECLARE_POPUP, "id,sbbid,status", new QFilter[]{new QFilter("sbbid", "in", ids)});
        for (DynamicObject popup : popups) {
            popup.set("status", status.getCode());
        }
        // All changed rows are saved in one call after the loop.
        SaveServiceHelper.save(popups);
    }
}

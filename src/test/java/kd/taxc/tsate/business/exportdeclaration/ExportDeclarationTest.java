/*
 * Drives AbstractExportDeclarationService.doBusiness through a subclass whose port returns seven
 * declarations, marks D5 as failed and refuses any batch that contains D7. The save callback
 * appends every saved item to a list owned by the test. The first test downloads in batches of
 * three and expects the refused batch to fail the run, with D5 in failData and executestatus "3".
 * The second test runs scheduled syncs with page size 4 on one record: the first run moves index
 * to 4 with status "1", and the next reaches 7, meets D7 and ends with status "3".
 */
package kd.taxc.tsate.business.exportdeclaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.World;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.helper.TaxResultBuilder;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationRespVo;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

class ExportDeclarationTest {

    /**
     * Seven items. With batch size 3 they form D1–D3, D4–D6 and D7, as the expected message 批次：3
     * bears out. With schedule page size 4 they form D1–D4 and D5–D7.
     */
    private static final List<String> DECLARATIONS = Arrays.asList("D1", "D2", "D3", "D4", "D5", "D6", "D7");

    /** The caller's download service: the port answers D5 as failed and refuses the batch holding D7. */
    static class PortDownload extends AbstractExportDeclarationService {
        /**
         * handled is the test's own list: every save appends the batch's items and reports their
         * count as the result.
         */
        PortDownload(Integer batchPageSize, List<Object> handled) {
            super(batchPageSize, (data, vo) -> saved(data, handled));
        }

        PortDownload(List<Object> handled) {
            super((data, vo) -> saved(data, handled), true);
        }

        private static TaxResult<Integer> saved(List data, List<Object> handled) {
            handled.addAll(data);
            return TaxResultBuilder.buildSuccessResultAndSetDate(data.size());
        }

        @Override
        public TaxResult<List> getAllExportDeclarationForBatch(ExportDeclarationTaskVo vo) {
            return TaxResultBuilder.buildSuccessResultAndSetDate(new ArrayList<>(DECLARATIONS));
        }

        @Override
        public TaxResult<ExportDeclarationRespVo> downLoadExportDeclaration(ExportDeclarationTaskVo vo, List batchData) {
            // A batch holding D7 fails as a whole with the message 口岸拒绝, so none of its items
            // reach the save callback.
            if (batchData.contains("D7")) {
                TaxResult<ExportDeclarationRespVo> refused = TaxResultBuilder.buildFailedResult();
                refused.setMessage("口岸拒绝");
                return refused;
            }
            ExportDeclarationRespVo resp = new ExportDeclarationRespVo();
            // D5 is dropped from the data and reported alone as failed; every other item in the
            // batch passes.
            List ok = new ArrayList<>(batchData);
            ok.remove("D5");
            resp.setExportDeclarationData(ok);
            resp.setFailDeclarationData(batchData.contains("D5") ? Arrays.asList("D5") : new ArrayList<>());
            return TaxResultBuilder.buildSuccessResultAndSetDate(resp);
        }
    }

    /**
     * recordId ties every run to the same tsate_declare_record row, whose detaillog and
     * detaillog_tag fields are asserted afterwards. The page size of 4 is what the scheduled runs
     * use.
     */
    private static ExportDeclarationTaskVo task(World world, boolean scheduleSync, Long recordId) {
        ExportDeclarationTaskVo vo = new ExportDeclarationTaskVo();
        vo.setOrgId(world.orgId());
        vo.setSupplier(SupplierEnum.QXY);
        vo.setExecuteType(ExecuteTypeEnums.ZLSB);
        vo.setRecordId(recordId);
        vo.setScheduleSync(scheduleSync);
        vo.setSchPageSize(4);
        return vo;
    }

    private static DynamicObject record(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
    }

    @Test
    void batchDownload() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        Long recordId = TsateDeclareRecordBusiness.assembleDeclareRecord(String.valueOf(world.orgId()), ExecuteTypeEnums.ZLSB, SupplierEnum.QXY).getLong("id");
        List<Object> handled = new ArrayList<>();
        PortDownload service = new PortDownload(3, handled);

        TaxResult result = service.doBusiness(task(world, false, recordId));
        assertFalse(result.isSuccess());
        // Batch 3 is D7 alone. Its failure makes the run unsuccessful, yet earlier batches stay
        // saved: D1–D4 and D6, without the failed D5.
        assertTrue(result.getMessage().contains("批次：3，采集失败：口岸拒绝"));
        assertEquals(Arrays.asList("D1", "D2", "D3", "D4", "D6"), handled);
        JSONObject detail = JSON.parseObject(record(recordId).getString("detaillog_tag"));
        // downLoadData lists all seven fetched items and failData only the port's D5.
        // executestatus "3" is the status expected after a failed run, in both tests.
        assertEquals(7, detail.getJSONArray("downLoadData").size());
        assertEquals(Arrays.asList("D5"), detail.getJSONArray("failData"));
        assertEquals("3", record(recordId).getString("executestatus"));
    }

    @Test
    void scheduledSyncDownloadsOneBatchPerRun() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        Long recordId = TsateDeclareRecordBusiness.assembleDeclareRecord(String.valueOf(world.orgId()), ExecuteTypeEnums.ZLSB, SupplierEnum.QXY).getLong("id");
        List<Object> handled = new ArrayList<>();
        PortDownload service = new PortDownload(handled);

        assertTrue(service.doBusiness(task(world, false, recordId)).isSuccess());
        // Stores the total of 7 on the record; it is read back later as detaillog_tag total.
        AbstractExportDeclarationService.saveTotalCount(7, recordId);
        assertTrue(service.doBusiness(task(world, true, recordId)).isSuccess());
        // One scheduled run takes one page of 4, so index reaches 4 and executestatus is "1".
        assertEquals(4, JSON.parseObject(record(recordId).getString("detaillog")).getIntValue("index"));
        assertEquals("1", record(recordId).getString("executestatus"));

        // The next scheduled run takes D5–D7, meets D7 and fails. Index still moves to 7 (4 + 3),
        // equal to the total. The saved list ends as D1–D4, so D5 and D6 in the refused batch are
        // not saved.
        assertFalse(service.doBusiness(task(world, true, recordId)).isSuccess());
        DynamicObject record = record(recordId);
        assertEquals(7, JSON.parseObject(record.getString("detaillog")).getIntValue("index"));
        assertEquals(7, JSON.parseObject(record.getString("detaillog_tag")).getIntValue("total"));
        assertEquals("3", record.getString("executestatus"));
        assertEquals(Arrays.asList("D1", "D2", "D3", "D4"), handled);
    }
}

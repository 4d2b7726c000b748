/*
 * Tests TsateDeclareRecordBusiness, which creates, queries and updates tsate_declare_record rows
 * that log each task run. The record helper saves rows with createtime set back by a given age, so
 * the time-window queries can be checked against ages in hours. Each test reloads rows with load
 * to see what was persisted; status codes read back as text, with success as "2" and failure as
 * "3".
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.task.TaskBaseVo;

class TsateDeclareRecordBusinessTest {

    /**
     * One hour in milliseconds: 3600 × 1000.
     */
    private static final long HOUR = 3600_000L;

    /**
     * Saves a ZLSB record on channel "8" under QXY. Its billno is "R" plus sbbid plus the status
     * code, and createtime is now minus ageMillis.
     */
    private static DynamicObject record(World world, String sbbid, ExecuteStatusEnum status, long ageMillis) {
        return World.save("tsate_declare_record", "org", world.org, "sbbid", sbbid, "executestatus", status.getCode(),
                "executetype", "ZLSB", "tasktype", ExecuteTypeEnums.ZLSB.getId(), "channel", "8",
                "declarechannel", SupplierEnum.QXY.getId(), "billno", "R" + sbbid + status.getCode(),
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31"),
                "createtime", new Date(System.currentTimeMillis() - ageMillis));
    }

    /**
     * Reads the row back from the store, so assertions see persisted values rather than the
     * in-memory object.
     */
    private static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
    }

    @Test
    void createExecutionRecords() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // assembleDeclareRecord saves at once. The reloaded row has task type "2005", executetype
        // JKPZFX, the QXY channel with number "8", and a billno starting with RECORD.
        DynamicObject assembled = TsateDeclareRecordBusiness.assembleDeclareRecord(String.valueOf(world.orgId()), ExecuteTypeEnums.JKPZFX, SupplierEnum.QXY);
        DynamicObject saved = load(assembled.getPkValue());
        assertEquals(world.orgId(), saved.getLong("org.id"));
        assertEquals("2005", saved.getString("tasktype.id"));
        assertEquals("JKPZFX", saved.getString("executetype"));
        assertEquals("8", saved.getString("declarechannel.number"));
        assertTrue(saved.getString("billno").startsWith("RECORD"));

        DynamicObject task = BusinessDataServiceHelper.loadSingle(ExecuteTypeEnums.SBQC.getId(), "tsate_tasktype");
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(SupplierEnum.YZF.getId(), "tsate_declarechannel");
        // Given task and channel objects, executetype comes from the SBQC task, and the channel
        // text is "1" for YZF.
        DynamicObject byObjects = TsateDeclareRecordBusiness.save(world.orgId(), new Date(), ExecuteStatusEnum.PROCESSING, task, channel);
        assertEquals("SBQC", load(byObjects.getPkValue()).getString("executetype"));
        assertEquals("1", load(byObjects.getPkValue()).getString("channel"));

        Map<String, Object> params = new HashMap<>();
        params.put("orgid", world.orgId());
        params.put("channelnumber", "8");
        params.put("tasktypeid", ExecuteTypeEnums.ZLSB.getId());
        // Built from the map keys orgid, channelnumber and tasktypeid. With no status given, the
        // saved row has status "1", and its billno differs from the earlier record's.
        DynamicObject byMap = TsateDeclareRecordBusiness.newObject(params);
        assertEquals("1", load(byMap.getPkValue()).getString("executestatus"));
        assertNotEquals(byMap.getString("billno"), assembled.getString("billno"));

        // Returns a filled object with type ccxws, executetype SBBFILE and channel "8", but load
        // finds nothing, so it is not saved.
        DynamicObject sbbfile = TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(world.declaration("ccxws"), SupplierEnum.QXY);
        assertEquals("ccxws", sbbfile.getString("type"));
        assertEquals("SBBFILE", sbbfile.getString("executetype"));
        assertEquals("8", sbbfile.getString("channel"));
        assertNull(load(sbbfile.getPkValue()));

        TaskBaseVo vo = new TaskBaseVo();
        vo.setOrgId(world.orgId());
        vo.setSupplier(SupplierEnum.YZF);
        vo.setExecuteType(ExecuteTypeEnums.SBZF);
        // Saved from the vo; the request data is kept as JSON in detaillog_tag under requestData.
        DynamicObject fromVo = TsateDeclareRecordBusiness.saveNewRecordByTaskBaseVo(vo);
        assertEquals("SBZF", load(fromVo.getPkValue()).getString("executetype"));
        assertEquals("SBZF", JSON.parseObject(load(fromVo.getPkValue()).getString("detaillog_tag")).getJSONObject("requestData").getString("executeType"));
    }

    @Test
    void queryExecutionRecords() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // For sbbid 11: old (5h) and running (1h) are processing, and done (1h) is a success with
        // a deallog. sbbid 12 is processing at 10h.
        DynamicObject old = record(world, "11", ExecuteStatusEnum.PROCESSING, 5 * HOUR);
        DynamicObject running = record(world, "11", ExecuteStatusEnum.PROCESSING, HOUR);
        DynamicObject done = record(world, "11", ExecuteStatusEnum.SUCCESS, HOUR);
        done.set("deallog", "申报成功");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(done);
        record(world, "12", ExecuteStatusEnum.PROCESSING, 10 * HOUR);

        // All three rows of sbbid 11 match, whatever their status.
        assertEquals(3, TsateDeclareRecordBusiness.loadBySbbIdsAndExecuteType(Collections.singletonList("11"), ExecuteTypeEnums.ZLSB).length);
        // The rows are sorted newest first, so the 1h row comes before the 5h one.
        assertEquals(running.getPkValue(), TsateDeclareRecordBusiness.queryBySbbIdExecuteStatusDescByCreateTime("11", ExecuteStatusEnum.PROCESSING, ExecuteTypeEnums.ZLSB).get(0).get("id"));
        // Of the processing rows aged 1h, 5h and 10h, only the 1h one is returned for the
        // arguments 2h and half an hour.
        assertEquals(1, TsateDeclareRecordBusiness.queryRunningRecord(2 * HOUR, HOUR / 2, SupplierEnum.QXY, ExecuteTypeEnums.ZLSB).size());
        // With 6h and half an hour, the 1h and 5h rows count; naming sbbid 12 adds its 10h row
        // even though it is older than 6h.
        assertEquals(2, TsateDeclareRecordBusiness.queryAllRunningRecordByTimeOrSbbid(6 * HOUR, HOUR / 2, null, null).size());
        assertEquals(3, TsateDeclareRecordBusiness.queryAllRunningRecordByTimeOrSbbid(6 * HOUR, HOUR / 2, null, Collections.singletonList(12L)).size());
        // DECLARED picks the success row of sbbid 11, while EDITING finds no log.
        assertEquals(done.getPkValue(), TsateDeclareRecordBusiness.getRecordBySbbid(11L, DeclareStatusEnum.DECLARED).get("id"));
        assertTrue(TsateDeclareRecordBusiness.existLogInfo(11L, DeclareStatusEnum.DECLARED));
        assertFalse(TsateDeclareRecordBusiness.existLogInfo(11L, DeclareStatusEnum.EDITING));
        // The billno "R" + "11" + "1" shows that PROCESSING is stored as "1".
        assertEquals("R111", TsateDeclareRecordBusiness.getRecordById(old.getLong("id")).getString("billno"));
        // Of the three ids, only the two processing rows are returned.
        assertEquals(2, TsateDeclareRecordBusiness.getRunningRecordByIds(Arrays.asList(old.getLong("id"), running.getLong("id"), done.getLong("id"))).length);
        assertNull(TsateDeclareRecordBusiness.getRecordByIdAndStatus(done.getLong("id"), ExecuteStatusEnum.FAIL));
        // Both processing rows of sbbid 11 match these fields, and the newer one is expected.
        assertEquals(running.getPkValue(), TsateDeclareRecordBusiness.getRecordByBusinessField(String.valueOf(world.orgId()), "ZLSB", "8", ExecuteStatusEnum.PROCESSING).get("id"));
        // With a null status a row of sbbid 11 comes back, and a row matches itself.
        DynamicObject row = TsateDeclareRecordBusiness.getRecordBySbbid(11L, null);
        assertTrue(TsateDeclareRecordBusiness.matchDeclareMain(row, row));
    }

    @Test
    void updateRecordsAndLogs() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        Long id = record(world, "21", ExecuteStatusEnum.PROCESSING, 0).getLong("id");

        // Each call below overwrites status and log. SUCCESS stores "2" and the message reads
        // back; false stores "3"; successRecord sets deallog and detaillog_tag; failRecord stores
        // "3"; a successful TaxResult stores "2" again.
        TsateDeclareRecordBusiness.updateRecord(id, "已提交", "detail", ExecuteStatusEnum.SUCCESS);
        assertEquals("2", load(id).getString("executestatus"));
        assertEquals("已提交", TsateDeclareRecordBusiness.getDeallogMessage(load(id)));
        TsateDeclareRecordBusiness.updateRecordByBoolean(id, null, null, false);
        assertEquals("3", load(id).getString("executestatus"));
        TsateDeclareRecordBusiness.successRecord(id, "成功", "ok", "tag");
        assertEquals("成功", load(id).getString("deallog"));
        assertEquals("tag", load(id).getString("detaillog_tag"));
        TsateDeclareRecordBusiness.failRecord(id, "失败", "bad");
        assertEquals("3", load(id).getString("executestatus"));
        TaxResult<Object> result = new TaxResult<>();
        result.setSuccess(true);
        result.setMessage("完成");
        TsateDeclareRecordBusiness.updateRecordByTaxResult(result, id);
        assertEquals("2", load(id).getString("executestatus"));

        DynamicObject record = load(id);
        // updateRecords persists a changed in-memory object.
        record.set("executestatus", "1");
        TsateDeclareRecordBusiness.updateRecords(Collections.singletonList(record));
        assertEquals("1", load(id).getString("executestatus"));

        // dealDetailLog appends a new line after the existing "tag", while appendDetailLog adds
        // text with no separator.
        TsateDeclareRecordBusiness.dealDetailLog("line2", id);
        assertEquals("tag" + System.lineSeparator() + "line2", load(id).getString("detaillog_tag"));
        TsateDeclareRecordBusiness.appendDetailLog(id, "+3");
        assertTrue(load(id).getString("detaillog_tag").endsWith("line2+3"));

        Long jsonId = record(world, "22", ExecuteStatusEnum.PROCESSING, 0).getLong("id");
        // On a fresh record the count is kept as the JSON key total. The next call adds the key
        // index without losing total and sets deallog.
        TsateDeclareRecordBusiness.dealDetailLog(5, jsonId, "total", null);
        Map<String, Object> more = new HashMap<>();
        more.put("index", 2);
        TsateDeclareRecordBusiness.dealDetailLog(more, jsonId, "进行中");
        assertEquals(5, JSON.parseObject(load(jsonId).getString("detaillog_tag")).getIntValue("total"));
        assertEquals(2, JSON.parseObject(load(jsonId).getString("detaillog_tag")).getIntValue("index"));
        assertEquals("进行中", load(jsonId).getString("deallog"));
    }

    @Test
    void longLogGoesToFileAndReadsBack() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        Long id = record(world, "31", ExecuteStatusEnum.PROCESSING, 0).getLong("id");
        StringBuilder log = new StringBuilder();
        // 300 parts "第i行;": 10 of 4 chars, 90 of 5 and 200 of 6, 1690 chars in all.
        for (int i = 0; i < 300; i++) {
            log.append("第").append(i).append("行;");
        }
        // The long text goes to a file. deallog holds a FILE: reference, getDeallogMessage reads
        // the full text back, and logdetail keeps exactly LOG_MAX_LENGTH chars ending in "...".
        TsateDeclareRecordBusiness.updateRecord(id, log.toString(), null, null);

        DynamicObject record = load(id);
        assertTrue(record.getString("deallog").startsWith("FILE:"));
        assertEquals(log.toString(), TsateDeclareRecordBusiness.getDeallogMessage(record));
        assertEquals(TsateDeclareRecordBusiness.LOG_MAX_LENGTH.intValue(), record.getString("logdetail").length());
        assertTrue(record.getString("logdetail").endsWith("..."));

        // successRecord stores long text the same way.
        TsateDeclareRecordBusiness.successRecord(id, log.toString(), null, null);
        assertTrue(load(id).getString("deallog").startsWith("FILE:"));
    }

    @Test
    void timedOutRecordIsFailed() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // A 3h-old and a fresh processing record, checked against a one-hour limit.
        DynamicObject old = record(world, "41", ExecuteStatusEnum.PROCESSING, 3 * HOUR);
        DynamicObject fresh = record(world, "42", ExecuteStatusEnum.PROCESSING, 0);
        List<DynamicObject> taskTypes = Collections.singletonList(BusinessDataServiceHelper.loadSingle(ExecuteTypeEnums.ZLSB.getId(), "tsate_tasktype"));

        // Only the fresh record is returned as normal; the old one is stored as failed with
        // detaillog "任务超时".
        List<DynamicObject> normal = TsateDeclareRecordBusiness.checkTimeoutRecord(Collections.singletonList(world.orgId()), HOUR, taskTypes);
        assertEquals(1, normal.size());
        assertEquals(fresh.getPkValue(), normal.get(0).getPkValue());
        assertEquals("3", load(old.getPkValue()).getString("executestatus"));
        assertEquals("任务超时", load(old.getPkValue()).getString("detaillog"));
    }

    @Test
    void screenshotLog() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        Long id = record(world, "51", ExecuteStatusEnum.PROCESSING, 0).getLong("id");
        // One path reads back as a one-element list.
        TsateDeclareRecordBusiness.addPic(id, Collections.singletonList("/pic/1.png"));
        assertEquals(Collections.singletonList("/pic/1.png"), TsateDeclareRecordBusiness.getPic(id));

        List<String> many = new ArrayList<>();
        // 28 more paths (2 to 29) make 29 in all. piclog then no longer starts with a JSON brace,
        // yet getPic still returns all 29.
        for (int i = 2; i < 30; i++) {
            many.add("/pic/" + i + ".png");
        }
        TsateDeclareRecordBusiness.addPic(id, many);
        assertFalse(load(id).getString("piclog").startsWith("{"));
        assertEquals(29, TsateDeclareRecordBusiness.getPic(id).size());

        DynamicObject record = load(id);
        // After cleanPic, getPic on that same object returns no pictures.
        TsateDeclareRecordBusiness.cleanPic(record);
        assertTrue(TsateDeclareRecordBusiness.getPic(record).isEmpty());
    }
}

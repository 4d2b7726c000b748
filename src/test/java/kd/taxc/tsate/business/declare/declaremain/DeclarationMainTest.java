/*
 * Exercises the declaration-main lookups of DeclarationMainFormBusniess and
 * TsateDeclareQueryListBusiness, and the status-changed event, against records built through
 * World. Each test checks counts, template types, model versions and the JSON of events read back
 * from EventServiceHelper. The first test runs its queries, an update, a sync and two event sends
 * in one sequence, so later assertions rest on earlier changes: the update to declared raises the
 * declared count from 1 to 2. The second test copies a record before changing its status, then
 * expects each of three sends to add one event.
 */
package kd.taxc.tsate.business.declare.declaremain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tsate.business.TsateDeclareQueryListBusiness;
import kd.taxc.tsate.business.World;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

class DeclarationMainTest {

    @Test
    void declarationMainData() {
        // The record from world.declaration("ccxws") is the one later asserted as MODEL3, with
        // declaretype ccxws and the world's org.
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject model3 = world.declaration("ccxws");
        DynamicObject user = World.save("bos_user", "number", "U1", "name", "申报人");
        // Its sbrq 2025-02-10 lies inside the February sbrq window queried below, and its period
        // of January 2025 matches the queryMainDataByBusinessData call near the end.
        DynamicObject model2 = World.save("tsate_declare_query_list", "org", world.org, "type", "qtsf_tysbb", "declaretype", "1",
                "declarestatus", "declared", "paystatus", "unpaid", "declarer", user, "sbrq", World.date("2025-02-10"),
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31"));
        // The ids hold one record of each version, so every batch lookup over them is expected to
        // return both: a size of 2.
        List<Long> ids = Arrays.asList(model3.getLong("id"), model2.getLong("id"));

        assertEquals(2, DeclarationMainFormBusniess.queryByIdsThrowEx(ids).size());
        DynamicObject found = DeclarationMainFormBusniess.queryOnByIdThrowEx(model3.getLong("id"));
        assertEquals("ccxws", DeclarationMainFormBusniess.getDeclareTypeByModel3(found));
        // On the model2 row, getDeclareTypeByModel3 is expected to give the row's own type value,
        // qtsf_tysbb.
        assertEquals("qtsf_tysbb", DeclarationMainFormBusniess.getDeclareTypeByModel3(DeclarationMainFormBusniess.queryOneByIdNotThrowEx(model2.getLong("id"))));
        assertEquals("1", DeclarationMainFormBusniess.getDeclareMethodByModel3(model2));
        assertEquals(world.orgId(), DeclarationMainFormBusniess.getPropertyIdFromDeclare(found, "org").longValue());
        assertEquals(ModelVersionEnum.MODEL2, DeclarationMainFormBusniess.queryModelVersionByIds(ids).get(model2.getLong("id")));
        assertEquals(ModelVersionEnum.MODEL3, DeclarationMainFormBusniess.queryOneModelVersionById(model3.getLong("id")));
        assertEquals("3.0", DeclarationMainFormBusniess.getOneModelVersionStringByObj(found));
        assertEquals(model3.getPkValue(), DeclarationMainFormBusniess.queryDeclareDataById(model3.getLong("id")).getDeclareMain().getPkValue());
        // Id 1 matches no saved record, and this NotThrowEx lookup is expected to give an empty
        // list rather than throw.
        assertTrue(DeclarationMainFormBusniess.queryByIdsNotThrowEx(Collections.singletonList(1L)).isEmpty());

        List<String> declared = Collections.singletonList("declared");
        assertEquals(1, DeclarationMainFormBusniess.queryDeclareMainBySbrqAndStatus(World.date("2025-02-01"), World.date("2025-02-28"), declared, null).size());
        assertEquals(1, DeclarationMainFormBusniess.queryDeclareMainByStatus(Arrays.asList("editing"), Arrays.asList("unpaid")).size());
        // createtime is set to now so the record falls inside the 2025-01-01..now createtime
        // window checked below. After the update the declared count goes from 1 (model2 only) to
        // 2.
        found.set("createtime", new Date());
        found.set("declarestatus", "declared");
        DeclarationMainFormBusniess.updateSingleDeclareMainTable(found, DeclareOperationEnum.DIRECTDECLARE);
        assertEquals(2, DeclarationMainFormBusniess.queryDeclareMainByStatus(declared, null).size());
        assertEquals(1, DeclarationMainFormBusniess.queryDeclareMainByCreateTimeAndStatus(World.date("2025-01-01"), new Date(), declared, null).size());

        // After the sync, model2's id loads from tpo_declare_main_tsc with templatetype set to the
        // row's type, and its version reads MODEL3 where it read MODEL2 before.
        DeclarationMainFormBusniess.syncModel2DataToModel3(model2.getLong("id"));
        DynamicObject synced = BusinessDataServiceHelper.loadSingle(model2.getPkValue(), "tpo_declare_main_tsc");
        assertEquals("qtsf_tysbb", synced.getString("templatetype.id"));
        assertEquals(ModelVersionEnum.MODEL3, DeclarationMainFormBusniess.queryOneModelVersionById(model2.getLong("id")));

        // The test reads the last stored tpo_declare_main_event entry as the one this call posted,
        // and checks the operation name inside its JSON.
        DeclarationMainFormBusniess.fireModel2DeclareMainChangeEvent(model2, DeclareOperationEnum.DIRECTPAY);
        List<String> events = EventServiceHelper.getEvents("tpo_declare_main_event");
        assertEquals("DIRECTPAY", JSON.parseObject(events.get(events.size() - 1)).getString("operation"));

        // The payer is expected to become the declarer saved on model2, user U1.
        TsateDeclareQueryListBusiness.updateDeclarePayerByDeclarer(model2.getString("id"));
        assertEquals(user.getPkValue(), TsateDeclareQueryListBusiness.queryOneDeclareById(model2.getString("id")).getLong("payer.id"));
        // A blank id is expected to give null, not an exception.
        assertNull(TsateDeclareQueryListBusiness.queryOneDeclareById(""));
        // Org, period January 2025 and type qtsf_tysbb are expected to match one record, model2.
        // model3 has type ccxws.
        assertEquals(1, TsateDeclareQueryListBusiness.queryMainDataByBusinessData(world.orgId(), World.date("2025-01-01"), World.date("2025-01-31"), "qtsf_tysbb").size());
        assertEquals(2, TsateDeclareQueryListBusiness.queryMainDataBySbbId(ids).size());
    }

    @Test
    void statusChangedEventReachesTheEventBus() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // The record is loaded fresh so that copyData takes its saved state, with declarestatus
        // editing.
        DynamicObject declare = DeclarationMainFormBusniess.queryOnByIdThrowEx(world.declaration("ccxws").getLong("id"));
        // The copy is a separate object: setting declarestatus on declare afterwards leaves old at
        // editing.
        DynamicObject old = DeclareMainStatusChangedEventBusiness.copyData(declare);
        declare.set("declarestatus", "declared");
        assertEquals("editing", old.getString("declarestatus"));
        // Identical old and new data are expected to give no change entries at all.
        assertTrue(DeclareMainStatusChangedEventBusiness.buildEventData(old, old).isEmpty());

        // The count is taken first because the list may already hold events. The assertion checks
        // growth: one event per send, three in all.
        int before = EventServiceHelper.getEvents(DeclareMainStatusChangedEventBusiness.EVENT_NUMBER).size();
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(old, declare);
        DeclareMainStatusChangedEventBusiness.batchConvertDataAndSendEvent(Collections.singletonList(old), Collections.singletonList(declare));
        // The third send passes prebuilt change data with a head value, which must appear as head
        // in the newest event.
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(DeclareMainStatusChangedEventBusiness.buildEventData(old, declare), "head1");
        List<String> events = EventServiceHelper.getEvents(DeclareMainStatusChangedEventBusiness.EVENT_NUMBER);
        assertEquals(before + 3, events.size());
        JSONObject last = JSON.parseObject(events.get(events.size() - 1));
        assertEquals("head1", last.getString("head"));
        // A change entry carries the changed field as changeType, plus the new status, the declare
        // type and the org id as a string.
        JSONObject change = last.getJSONArray("changeData").getJSONObject(0);
        assertEquals("declarestatus", change.getString("changeType"));
        assertEquals("declared", change.getString("newStatus"));
        assertEquals("ccxws", change.getString("declareType"));
        assertEquals(String.valueOf(world.orgId()), change.getString("orgId"));
    }
}

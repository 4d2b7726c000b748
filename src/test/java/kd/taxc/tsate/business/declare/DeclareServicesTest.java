/*
 * Tests the direct declare, direct pay and cancel declare services: how they validate
 * declarations, which statuses they persist, and which jobs they put on the queue. Each test
 * builds a World for one supplier and set of declare types, then shapes declarations with with()
 * and the other helpers. It checks the result maps keyed by sbbid through byId, the reloaded
 * statuses and the dispatched jobs. recordCannotBeBuilt makes the send path fail for one id while
 * the others in the same call proceed.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.World;
import kd.taxc.tsate.common.constant.SupplierEnum;

class DeclareServicesTest {

    /**
     * Keys each result map by its sbbid, so only ids that produced a result appear; a repeated
     * sbbid keeps the last map.
     */
    private static Map<Long, Map<String, Object>> byId(List<Map<String, Object>> results) {
        Map<Long, Map<String, Object>> map = new HashMap<>();
        results.forEach(result -> map.put((Long) result.get("sbbid"), result));
        return map;
    }

    /**
     * Sets alternating field pairs on an already saved object, persists them with update and
     * returns the same instance, so calls can wrap world.declaration.
     */
    private static DynamicObject with(DynamicObject declare, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            declare.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.update(declare);
        return declare;
    }

    /**
     * Reads the stored copy by primary key and entity name, so assertions see what the services
     * persisted rather than the test's own instance.
     */
    private static DynamicObject reload(DynamicObject declare) {
        return BusinessDataServiceHelper.loadSingle(declare.getPkValue(), declare.getDataEntityType().getName());
    }

    /**
     * A ccxws declaration with a 印花税 tax subrow; the validation test expects such a declaration to
     * pass with no result.
     */
    private static DynamicObject stampTax(World world) {
        DynamicObject declare = world.declaration("ccxws");
        World.save("tcret_ccxws_zb_hb", "sbbid", declare.getLong("id"), "taxtype", "印花税");
        return declare;
    }

    /**
     * Moves the declaration to a tax office whose channel row names no channel: its execution record cannot be built.
     */
    private static DynamicObject recordCannotBeBuilt(DynamicObject declare) {
        DynamicObject top = World.save("bastax_taxorgan", "number", "14000000000", "name", "山西省税务局");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("tsate_declare_channel");
        config.set("enable", "1");
        config.getDynamicObjectCollection("taxorgancopy").addNew().set("fbasedataid", top.getPkValue());
        config.getDynamicObjectCollection("taxtypecopy").addNew().set("fbasedataid", "ccxws");
        SaveServiceHelper.save(new DynamicObject[]{config});
        // The new local office's parent is the new top office, so the declaration no longer
        // reaches the world's channel.
        return with(declare, "taxauthority", World.save("bastax_taxorgan", "number", "14010000000", "name", "太原市税务局", "parent", top));
    }

    @Test
    void validateDirectDeclaration() {
        World world = World.build(SupplierEnum.QXY, "ccxws", "qtsf_tysbb");
        // Five cases: good passes, declared fails on its status, risky and prompted are flagged
        // through isrisk and isdialog, and tysbb fails through the tax main entry below.
        DynamicObject good = stampTax(world);
        DynamicObject declared = with(stampTax(world), "declarestatus", "declared");
        DynamicObject risky = with(stampTax(world), "riskcontent", "abnormal");
        DynamicObject prompted = stampTax(world);
        // An open popup row with status 0 is what makes validation return isdialog for this
        // declaration.
        World.save("tsate_declare_popup", "sbbid", prompted.getLong("id"), "status", "0");
        DynamicObject tysbb = world.declaration("qtsf_tysbb");
        World.save("tpo_tysbb_detail", "sbbid", tysbb.getLong("id"), "zspm", "工会经费",
                "startdate", World.date("2025-01-01"), "enddate", World.date("2025-01-31"));
        // World.build saves exactly one tax main, so the first loaded row belongs to the world.
        DynamicObject taxMain = BusinessDataServiceHelper.load("tctb_tax_main", "id", null)[0];
        // A monthly entry effective from 2024-01-01 covers January 2025; its collect rate differs
        // from the detail's zspm, which produces the failmsg asserted for tysbb.
        DynamicObject qtsf = taxMain.getDynamicObjectCollection("qtsfentity").addNew();
        qtsf.set("collectrate", World.save("bastax_taxitem", "name", "工会筹备金"));
        qtsf.set("taxperiod", "month");
        qtsf.set("effectivestart", World.date("2024-01-01"));
        SaveServiceHelper.update(taxMain);
        DirectDeclareServiceImpl service = new DirectDeclareServiceImpl();

        Map<Long, Map<String, Object>> results = byId(service.validateDeclareData(Arrays.asList(
                good.getLong("id"), declared.getLong("id"), risky.getLong("id"), prompted.getLong("id"), tysbb.getLong("id"))));
        assertFalse(results.containsKey(good.getLong("id")));
        assertTrue(((String) results.get(declared.getLong("id")).get("failmsg")).contains("只有申报状态为“未申报”或“申报失败”"));
        assertEquals(true, results.get(risky.getLong("id")).get("isrisk"));
        assertEquals(true, results.get(prompted.getLong("id")).get("isdialog"));
        assertTrue(((String) results.get(tysbb.getLong("id")).get("failmsg")).contains("需一同申报"));

        // Setting the popup status to 1 clears the prompt, so a second validation of the same id
        // returns an empty list.
        service.setDialogStatus(Collections.singletonList(prompted.getLong("id")), "1");
        assertTrue(service.validateDeclareData(Collections.singletonList(prompted.getLong("id"))).isEmpty());
    }

    @Test
    void validateRefusesAnOrgThatIsNoAuditedTaxpayer() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject declare = world.declaration("ccxws");
        DynamicObject taxMain = BusinessDataServiceHelper.load("tctb_tax_main", "id", null)[0];
        // Status A replaces the C saved by World.build, after which all three services refuse the
        // declarations.
        taxMain.set("status", "A");
        SaveServiceHelper.update(taxMain);
        List<Long> ids = Arrays.asList(declare.getLong("id"), world.declaration("ccxws").getLong("id"));

        // validateDeclareData returns a list of maps and only the first is read, while the pay and
        // cancel validations return maps from id to message.
        assertTrue(((String) new DirectDeclareServiceImpl().validateDeclareData(ids).get(0).get("failmsg")).contains("可用且已审核的纳税主体"));
        assertTrue(new DirectPayServiceImpl().validatePayData(ids).containsKey(declare.getLong("id")));
        assertEquals(new HashSet<>(ids), new CancelDeclareServiceImpl().validateCancelData(ids).keySet());
    }

    @Test
    void sendDirectDeclaration() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject sent = world.declaration("ccxws");
        DynamicObject unconfigured = world.declaration("qtsf_tysbb");
        // unconfigured is a qtsf_tysbb declaration, a type that this world's channel does not
        // list.
        DynamicObject broken = recordCannotBeBuilt(world.declaration("ccxws"));

        // Each id is handled on its own: broken fails and stays editing, unconfigured gets a
        // failmsg, and only sent moves to submitted and produces a job.
        Map<Long, Map<String, Object>> results = byId(new DirectDeclareServiceImpl().sendTask(Arrays.asList(sent.getLong("id"), unconfigured.getLong("id"), broken.getLong("id"))));
        assertEquals(false, results.get(sent.getLong("id")).get("isfail"));
        assertEquals(true, results.get(broken.getLong("id")).get("isfail"));
        assertEquals("editing", reload(broken).getString("declarestatus"));
        assertTrue(((String) results.get(unconfigured.getLong("id")).get("failmsg")).contains("通道未配置"));
        assertEquals("submitted", reload(sent).getString("declarestatus"));
        assertEquals("editing", reload(unconfigured).getString("declarestatus"));
        List<Map<String, Object>> jobs = JobQueue.getDispatched();
        assertEquals(1, jobs.size());
        // The job names the declaration by its id as a string and supplier 8; its recordid points
        // to the ZLSB declare record created for it.
        assertEquals(sent.getString("id"), jobs.get(0).get("businessId"));
        assertEquals("8", jobs.get(0).get("supplier"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(jobs.get(0).get("recordid"), "tsate_declare_record");
        assertEquals("ZLSB", record.getString("tasktype.number"));

        // Sending the unconfigured id directly adds no job, so the count stays 1.
        DirectDeclareServiceImpl.sendTaskBusines(unconfigured.getString("id"));
        assertEquals(1, JobQueue.getDispatched().size());
    }

    @Test
    void szyhGeneralDeclarationIsMergedWithItsPair() {
        World world = World.build(SupplierEnum.SZYH, "qtsf_tysbb", "qtsf_fsstysbb");
        DynamicObject declare = world.declaration("qtsf_tysbb");
        // The paired fsstysbb row covers the same period at the same office but is still at
        // billstatus A, so validating the general declaration reports the failure under the pair's
        // id.
        DynamicObject pair = World.save("tsate_declare_query_list", "org", world.org, "type", "qtsf_fsstysbb",
                "taxauthority", world.office, "billstatus", "A", "declaretype", "2", "declarestatus", "editing",
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31"));
        List<Long> ids = Collections.singletonList(declare.getLong("id"));

        Map<Long, Map<String, Object>> invalid = byId(new DirectDeclareServiceImpl().validateDeclareData(ids));
        assertTrue(((String) invalid.get(pair.getLong("id")).get("failmsg")).contains("存在未审核的"));

        // With the pair at billstatus C, sending the declaration alone also submits the pair and
        // links it as the job's relationid.
        with(pair, "billstatus", "C");
        new DirectDeclareServiceImpl().sendTask(ids);
        assertEquals(pair.getLong("id"), JobQueue.getDispatched().get(0).get("relationid"));
        assertEquals("submitted", reload(pair).getString("declarestatus"));
    }

    @Test
    void directPayment() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // Only a declared declaration with bqybtse above zero, here 120.50, passes; nothingToPay
        // has no amount and notDeclared is still editing, which gives the two errors.
        DynamicObject payable = with(world.declaration("ccxws"), "declarestatus", "declared", "bqybtse", new BigDecimal("120.50"));
        DynamicObject nothingToPay = with(world.declaration("ccxws"), "declarestatus", "declared");
        DynamicObject notDeclared = world.declaration("ccxws");
        DirectPayServiceImpl service = new DirectPayServiceImpl();

        Map<Long, String> errors = service.validatePayData(Arrays.asList(payable.getLong("id"), nothingToPay.getLong("id"), notDeclared.getLong("id")));
        assertEquals(2, errors.size());
        assertTrue(errors.get(nothingToPay.getLong("id")).contains("本期应补（退）税额大于0"));
        assertTrue(errors.get(notDeclared.getLong("id")).contains("申报成功"));

        // broken is otherwise payable, so it fails only because its new office has no channel, and
        // its paystatus stays unpaid.
        DynamicObject broken = recordCannotBeBuilt(with(world.declaration("ccxws"), "declarestatus", "declared", "bqybtse", BigDecimal.TEN));
        Map<Long, Map<String, Object>> results = byId(service.sendTask(Arrays.asList(payable.getLong("id"), broken.getLong("id"))));
        assertEquals(true, results.get(broken.getLong("id")).get("isfail"));
        assertEquals("unpaid", reload(broken).getString("paystatus"));
        assertEquals(1, JobQueue.getDispatched().size());
        assertEquals("submitted", reload(payable).getString("paystatus"));
        assertEquals("ZLJK", JobQueue.getDispatched().get(0).get("recordtype"));

        // A second build clears the store and the queue; sendTask then refuses a declaration under
        // SZYH with a failmsg.
        DynamicObject szyh = World.build(SupplierEnum.SZYH, "ccxws").declaration("ccxws");
        assertTrue(((String) service.sendTask(Collections.singletonList(szyh.getLong("id"))).get(0).get("failmsg")).contains("通道不支持"));
    }

    @Test
    void cancelDeclaration() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // declaremethod 1 is accepted for cancellation and 2 is refused, as the error keys show.
        DynamicObject direct = with(world.declaration("ccxws"), "declarestatus", "declared", "declaremethod", "1");
        DynamicObject offline = with(world.declaration("ccxws"), "declarestatus", "declared", "declaremethod", "2");
        CancelDeclareServiceImpl service = new CancelDeclareServiceImpl();

        // support takes org ids, here the world's org, which has a QXY channel.
        assertTrue(service.support(Collections.singletonList(world.orgId())));
        Map<Long, String> errors = service.validateCancelData(Arrays.asList(direct.getLong("id"), offline.getLong("id")));
        assertEquals(Collections.singleton(offline.getLong("id")), errors.keySet());
        DynamicObject broken = recordCannotBeBuilt(with(world.declaration("ccxws"), "declarestatus", "declared", "declaremethod", "1"));
        // broken fails alone; direct yields one SBZF job carrying the tax main's unifiedsocialcode
        // as nsrsbh.
        Map<Long, Map<String, Object>> results = byId(service.sendTask(Arrays.asList(direct.getLong("id"), broken.getLong("id"))));
        assertEquals(true, results.get(broken.getLong("id")).get("isfail"));
        assertEquals(1, JobQueue.getDispatched().size());
        assertEquals("SBZF", JobQueue.getDispatched().get(0).get("recordtype"));
        assertEquals("91130100TEST", JobQueue.getDispatched().get(0).get("nsrsbh"));
    }
}

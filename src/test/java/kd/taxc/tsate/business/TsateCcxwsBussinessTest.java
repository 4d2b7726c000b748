/*
 * Tests the ccxws helpers of TsateCcxwsBussiness against data saved through World: which taxes a
 * declaration carries, how it is split into task parameters per channel, and the checks run before
 * declaring. Each test builds its own World for supplier QXY and type ccxws, then saves tax-source
 * rows keyed by the declaration id.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

class TsateCcxwsBussinessTest {

    /**
     * Saves one tcret_ccxws_zb_hb source row per tax name for the given declaration, using the
     * name as taxtype and a derived sm text, all over the same period.
     */
    private static void taxSource(Object sbbid, String... taxes) {
        for (String tax : taxes) {
            World.save("tcret_ccxws_zb_hb", "sbbid", sbbid, "taxtype", tax, "sm", tax + "税目",
                    "startdate", World.date("2025-01-01"), "enddate", World.date("2025-03-31"));
        }
    }

    @Test
    void ccxwsTaxTypesAndTaskParams() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject declare = world.declaration("ccxws");
        String id = declare.getString("id");
        taxSource(declare.getLong("id"), "房产税", "城镇土地使用税");
        // Marks the declaration as a detail declaration, which queryCcxwsIsDetailDeclare must then
        // report as true.
        World.save("tcret_declare_main", "sbbid", declare.getLong("id"), "detaildeclare", "true");
        List<String> ids = Collections.singletonList(id);

        // Both source rows come back as a set of names keyed by the id string, and the second
        // query maps them to TaxEnum.FCS and CZTDSYS.
        assertEquals(new HashSet<>(Arrays.asList("房产税", "城镇土地使用税")), TsateCcxwsBussiness.queryCcxwsSbbTaxType(ids).get(id));
        assertEquals(new HashSet<>(Arrays.asList(TaxEnum.FCS, TaxEnum.CZTDSYS)), TsateCcxwsBussiness.queryCcxwsSbbTaxType2(ids).get(id));
        // The first tax-info row carries, as text, the period end saved by taxSource.
        assertEquals("2025-03-31", TsateCcxwsBussiness.queryCcxwsSbbTaxInfo(ids).get(id).get(0).get("skssqz"));
        assertTrue(TsateCcxwsBussiness.queryCcxwsIsDetailDeclare(ids).get(id));
        // Two rows were saved, so two sm entries are expected.
        assertEquals(2, TsateCcxwsBussiness.queryCcxwsJmfbInfoBySbbId("tcret_ccxws_zb_hb", "sm", id).size());

        Map<String, Object> params = new HashMap<>();
        params.put("channelnumber", SupplierEnum.QXY.getCode());
        // Under channel QXY the two taxes give two task-parameter maps, and the first is expected
        // to have declaretype "fcscztdsys".
        List<Map<String, Object>> split = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(declare, params);
        assertEquals(2, split.size());
        assertEquals("fcscztdsys", split.get(0).get("declaretype"));
        Map<String, Object> merged = new HashMap<>();
        merged.put("channelnumber", SupplierEnum.SZYH.getCode());
        // Under channel SZYH the same declaration gives one map, and the params map passed in
        // gains no taxtype key.
        assertEquals(1, TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(declare, merged).size());
        assertFalse(merged.containsKey("taxtype"));

        // A tsate_declare_query_list row with a 印花税 source goes through getTaskParamByDeclareMain
        // and must get typeNumber "yhs".
        DynamicObject model2 = World.save("tsate_declare_query_list", "org", world.org, "type", "ccxws");
        taxSource(model2.getLong("id"), "印花税");
        List<Map<String, Object>> yhs = TsateCcxwsBussiness.getTaskParamByDeclareMain(model2, new HashMap<>());
        assertEquals("yhs", yhs.get(0).get("typeNumber"));
    }

    @Test
    void declareValidateRules() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject declare = world.declaration("ccxws");
        Long id = declare.getLong("id");
        Map<String, Set<String>> taxTypes = new HashMap<>();
        Map<String, Boolean> isDetail = new HashMap<>();
        Map<Long, Boolean> bothEnabled = new HashMap<>();
        Map<Long, SupplierEnum> channels = new HashMap<>();
        taxTypes.put(id.toString(), new HashSet<>(Collections.singletonList("房产税")));
        isDetail.put(id.toString(), false);

        channels.put(id, SupplierEnum.QXY);
        StringBuilder message = new StringBuilder();
        // Channel QXY, a non-detail declaration and no org flagged for joint declaration pass.
        assertTrue(TsateCcxwsBussiness.declareValidate(message, declare, bothEnabled, taxTypes, isDetail, channels));

        channels.put(id, SupplierEnum.SZYH);
        // The same data under SZYH fails, and the message names the non-detail table.
        assertFalse(TsateCcxwsBussiness.declareValidate(message, declare, bothEnabled, taxTypes, isDetail, channels));
        assertTrue(message.toString().contains("非明细申报表"));

        isDetail.put(id.toString(), true);
        bothEnabled.put(world.orgId(), true);
        // The buffer is cleared so the next contains check sees only this call's text. With detail
        // on and the org flagged in bothEnabled, a lone 房产税 fails because it needs joint
        // declaration.
        message.setLength(0);
        assertFalse(TsateCcxwsBussiness.declareValidate(message, declare, bothEnabled, taxTypes, isDetail, channels));
        assertTrue(message.toString().contains("需要一同申报"));

        // Two different taxes declared together fail with the not-yet-supported message.
        taxTypes.put(id.toString(), new HashSet<>(Arrays.asList("房产税", "印花税")));
        message.setLength(0);
        assertFalse(TsateCcxwsBussiness.declareValidate(message, declare, bothEnabled, taxTypes, isDetail, channels));
        assertTrue(message.toString().contains("暂不支持同时申报"));

        // A declaration with datatype "2" fails validateIsImport with a message about manual
        // import.
        declare.set("datatype", "2");
        message.setLength(0);
        assertFalse(TsateCcxwsBussiness.validateIsImport(declare, message, "测试公司", taxTypes));
        assertTrue(message.toString().contains("手工引入"));
    }
}

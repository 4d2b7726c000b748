/*
 * Tests the checklist services against the in-memory store: rule-driven comparison of checklist
 * rows with declarations, writing electrictaxno and yspzno from checklist rows back into matching
 * declarations, and dispatch of download messages for running records. Each test builds a World,
 * saves the declarations or query rows that the rules read, and saves a checklist group through
 * the group and month helpers. It then calls a static business method and reloads the rows or the
 * newest declare record to check the outcome.
 */
package kd.taxc.tsate.business.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.CheckListCompareBusiness;
import kd.taxc.tsate.business.World;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxEnum;

class CheckListBusinessTest {

    /**
     * Tax item ids saved by the tests themselves: VAT has a checklist config, NO_RULE_TAX has
     * none, and CULTURE_FEE appears only as a general-declaration detail item.
     */
    private static final long VAT = 3101L;
    private static final long NO_RULE_TAX = 3102L;
    private static final long CULTURE_FEE = 3103L;

    /**
     * Saves one checklist group for the world's org with one entry row per array, each array
     * holding alternating field names and values.
     */
    private static DynamicObject group(World world, Object[]... rows) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tsate_checklist_group");
        group.set("org", world.org);
        for (Object[] row : rows) {
            DynamicObject item = group.getDynamicObjectCollection("checklist").addNew();
            for (int i = 0; i < row.length; i += 2) {
                item.set((String) row[i], row[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
        return group;
    }

    /**
     * Builds a COMPARING row for 2025 from day 1 to day 28 of the two-digit month; 28 keeps every
     * month valid, so 02 gives 2025-02-01 to 2025-02-28. Extra pairs come after the defaults and
     * override them.
     */
    private static Object[] month(String sbsx, long tax, String month, Object... more) {
        List<Object> row = new ArrayList<>();
        Collections.addAll(row, "sbsx", sbsx, "zsxm", tax, "compareresult", CompareResultEnum.COMPARING.getCode(),
                "skssqq", World.date("2025-" + month + "-01"), "skssqz", World.date("2025-" + month + "-28"));
        Collections.addAll(row, more);
        return row.toArray();
    }

    @Test
    void compareSetsEachRowsResult() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        World.save("bastax_taxitem", "id", VAT, "number", "10101", "name", "增值税");
        World.save("bastax_taxitem", "id", NO_RULE_TAX, "number", "10102", "name", "消费税");
        // The VAT rule fetches the org's declarations whose skssqq equals the row's and counts
        // them. It requires declaremain to exist and then checks periodtype SINGLE and a count of
        // exactly 1.
        World.save("tsate_checklist_config", "zsxm", VAT,
                "stepcfg_tag", "[{\"type\":\"fetch\",\"dataKey\":\"declaremain\",\"metaName\":\"tpo_declare_main_tsc\","
                        + "\"fields\":[\"id\",\"declarestatus\"],\"filters\":[{\"property\":\"org\",\"cp\":\"=\",\"value\":\"${orgid}\","
                        + "\"and\":[{\"property\":\"skssqq\",\"cp\":\"=\",\"value\":\"${skssqq}\"}]}]},"
                        + "{\"type\":\"cal\",\"dataKey\":\"declarecount\",\"op\":\"count\",\"source\":\"declaremain\"}]",
                "dataexistcfg_tag", "{\"property\":\"declaremain\",\"cp\":\"exists\"}",
                "conditioncfg_tag", "[{\"property\":\"periodtype\",\"cp\":\"=\",\"value\":\"SINGLE\"},"
                        + "{\"property\":\"declarecount\",\"cp\":\"=\",\"value\":1}]");
        // One declaration each for January, February and June with different statuses; March has
        // none, which leaves the March row without compare data.
        World.save("tpo_declare_main_tsc", "org", world.org, "skssqq", World.date("2025-01-01"), "declarestatus", "declared");
        World.save("tpo_declare_main_tsc", "org", world.org, "skssqq", World.date("2025-02-01"), "declarestatus", "editing");
        World.save("tpo_declare_main_tsc", "org", world.org, "skssqq", World.date("2025-06-01"), "declarestatus", "declarefailed");
        // 印花税 is compared by the shipped rule with the status of the org's ccxws declaration of the period
        for (String[] ccxws : new String[][]{{"04", "declared"}, {"05", "editing"}}) {
            DynamicObject main = World.save("tsate_declare_query_list", "org", world.org, "type", "ccxws", "declarestatus", ccxws[1],
                    "skssqq", World.date("2025-" + ccxws[0] + "-01"), "skssqz", World.date("2025-" + ccxws[0] + "-28"));
            World.save("tcret_ccxws_zb_hb", "sbbid", main.getPkValue(), "taxtype", "印花税",
                    "startdate", World.date("2025-" + ccxws[0] + "-01"), "enddate", World.date("2025-" + ccxws[0] + "-28"));
        }
        // The expected results follow entry order. January declared against sbzt 1 gives NO_DIFF,
        // February editing gives DIFF, and March and the rule-less tax give NONE_COMPARE_DATA. The
        // January row with sbzt 9 also gives NONE_COMPARE_DATA although its declaration exists.
        // The 印花税 rows follow the April and May ccxws statuses, and June's declarefailed against
        // sbjg gives NO_DIFF.
        DynamicObject group = group(world,
                month("一月", VAT, "01", "sbzt", "1"),
                month("二月", VAT, "02", "sbzt", "1"),
                month("三月无申报表", VAT, "03", "sbzt", "1"),
                month("无规则", NO_RULE_TAX, "01", "sbzt", "1"),
                month("结果无效", VAT, "01", "sbzt", "9"),
                month("印花税已申报", TaxEnum.YHS.getId(), "04", "sbzt", "1"),
                month("印花税编辑中", TaxEnum.YHS.getId(), "05", "sbzt", "1"),
                month("六月未申报", VAT, "06", "sbjg", "未申报"));
        List<Long> ids = new ArrayList<>();
        group.getDynamicObjectCollection("checklist").forEach(row -> ids.add(row.getLong("id")));

        // All eight rows are still COMPARING here, so all are reported; once compare has given
        // each a result, the same call returns nothing.
        assertEquals(8, CheckListCompareBusiness.checkBeforCompare(ids).size());
        CheckListCompareBusiness.compare(ids);

        List<String> results = new ArrayList<>();
        // Reloads the group so the asserted results are the persisted values, read in entry order.
        BusinessDataServiceHelper.loadSingle(group.getPkValue(), "tsate_checklist_group").getDynamicObjectCollection("checklist")
                .forEach(row -> results.add(row.getString("compareresult")));
        assertEquals(java.util.Arrays.asList(CompareResultEnum.NO_DIFF.getCode(), CompareResultEnum.DIFF.getCode(),
                CompareResultEnum.NONE_COMPARE_DATA.getCode(), CompareResultEnum.NONE_COMPARE_DATA.getCode(),
                CompareResultEnum.NONE_COMPARE_DATA.getCode(), CompareResultEnum.NO_DIFF.getCode(),
                CompareResultEnum.DIFF.getCode(), CompareResultEnum.NO_DIFF.getCode()), results);
        assertTrue(CheckListCompareBusiness.checkBeforCompare(ids).isEmpty());
    }

    @Test
    void payVoucherWriteBack() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject declare = world.declaration("ccxws");
        // The ccxws declaration has two tax subrows, so both rows of the good group resolve to
        // this one declaration.
        World.save("tcret_ccxws_zb_hb", "sbbid", declare.getPkValue(), "taxtype", "房产税");
        World.save("tcret_ccxws_zb_hb", "sbbid", declare.getPkValue(), "taxtype", "印花税");
        DynamicObject general = world.declaration("qtsf_tysbb");
        World.save("bastax_taxitem", "id", CULTURE_FEE, "number", "30217", "name", "文化事业建设费");
        World.save("tpo_tysbb_detail", "sbbid", general.getPkValue(), "zspm", CULTURE_FEE);
        // Only the first row has a yzpzxh; the asserted DZ002 from the second row together with
        // PZ001 from the first shows both rows write into the same declaration.
        DynamicObject good = group(world, new Object[]{"sbsx", "房产税", "zsxm", 3002L, "dzsph", "DZ001", "yzpzxh", "PZ001",
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31")},
                new Object[]{"sbsx", "印花税", "zsxm", 3001L, "dzsph", "DZ002",
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31")});
        CheckListDownloadedDataBusiness.reverseElectrictaxnoAndYspznoById(good.getLong("id"), SupplierEnum.QXY);
        DynamicObject written = BusinessDataServiceHelper.loadSingle(declare.getPkValue(), "tpo_declare_main_tsc");
        assertEquals("DZ002", written.getString("electrictaxno"));
        assertEquals("PZ001", written.getString("yspzno"));
        // The general declaration has only a CULTURE_FEE detail and no row matches it, so its
        // electrictaxno stays null.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(general.getPkValue(), "tpo_declare_main_tsc").get("electrictaxno"));
        // The newest declare record ends at executestatus 2 here, against 3 for the failing group
        // below.
        assertEquals("2", lastRecord().getString("executestatus"));

        // The 印花税 row now lacks dzsph and the second row's tax is a subrow of no declaration; the
        // run records status 3 with a log naming 印花税 and the not-found message.
        DynamicObject bad = group(world, new Object[]{"sbsx", "印花税", "zsxm", 3001L,
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31")},
                new Object[]{"sbsx", "城镇土地使用税", "zsxm", 3003L, "dzsph", "DZ003",
                "skssqq", World.date("2025-01-01"), "skssqz", World.date("2025-01-31")});
        CheckListDownloadedDataBusiness.reverseElectrictaxnoAndYspznoById(bad.getLong("id"), SupplierEnum.QXY);
        DynamicObject record = lastRecord();
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("deallog").contains("印花税"));
        assertTrue(record.getString("deallog").contains("未找到对应的申报表"));
    }

    private static DynamicObject lastRecord() {
        // Loads every declare record unfiltered and takes the last as the newest, assuming load
        // order follows save order; with no records the index is -1 and it throws.
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", "id", null);
        return records[records.length - 1];
    }

    @Test
    void downloadMessageForEachRunningQxyChecklistRecord() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // Two running SBQC records for the same org, one per channel; only one job is expected,
        // carrying the tax main's unifiedsocialcode and the request user.
        for (SupplierEnum channel : new SupplierEnum[]{SupplierEnum.QXY, SupplierEnum.YZF}) {
            World.save("tsate_declare_record", "org", world.org, "executestatus", "1", "declarechannel", channel.getId(),
                    "tasktype", ExecuteTypeEnums.SBQC.getId(), "type", "ccxws");
        }
        CheckListDownloadedDataBusiness.sendDownloadQxySbqcMsg();
        List<Map<String, Object>> jobs = JobQueue.getDispatched();
        assertEquals(1, jobs.size());
        assertEquals("91130100TEST", jobs.get(0).get("nsrsbh"));
        assertEquals(World.USER, jobs.get(0).get("operatorid"));
    }
}

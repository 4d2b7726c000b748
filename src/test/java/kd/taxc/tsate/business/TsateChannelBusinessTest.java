/*
 * Tests TsateChannelBusiness, TsateDeclareConfigBusiness and TaxofficeConfig on a World built for
 * supplier QXY and type ccxws, where the org's office sits under a top office that holds the
 * channel setup. They check the per-org channel config and its serialized round trip, how a
 * declaration's channel and area are found, which declare types the base configs enable, and how
 * an office resolves to its top office.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.config.TaxofficeConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;

class TsateChannelBusinessTest {

    @Test
    void channelConfigOfOrgs() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        List<Long> orgs = Collections.singletonList(world.orgId());

        // With all three flags true, the org's entry holds a channelinfos list. Its one channel
        // has number "8", the org's office as taxId and the top office as parentTaxId.
        Map<Long, Map<String, Object>> config = TsateChannelBusiness.getDeclareConfigByOrgId(orgs, true, true, true);
        List<Map<String, Object>> channels = (List<Map<String, Object>>) config.get(world.orgId()).get("channelinfos");
        assertEquals(1, channels.size());
        assertEquals("8", channels.get(0).get("channelnumber"));
        assertEquals(world.office.getLong("id"), channels.get(0).get("taxId"));
        assertEquals(world.topOffice.getLong("id"), channels.get(0).get("parentTaxId"));
        assertEquals("8", TsateChannelBusiness.getChannelNumberFromConfig(world.orgId(), "ccxws", config));
        // qtsf_tysbb is not a type of this World, so no channel number is found for it.
        assertNull(TsateChannelBusiness.getChannelNumberFromConfig(world.orgId(), "qtsf_tysbb", config));
        // Serializing and then deserializing must give an equal map, Long org keys included.
        Map<Long, Map<String, Object>> restored = TsateChannelBusiness.deSerializeConfig(TsateChannelBusiness.serializeConfig(config));
        assertEquals(config, restored);
        assertEquals(config.keySet(), restored.keySet());

        assertTrue(TsateChannelBusiness.getValueOrgs(orgs, SupplierEnum.QXY).containsKey(world.orgId()));
        // The org has only QXY, so YZF selects no org.
        assertTrue(TsateChannelBusiness.getValueOrgs(orgs, SupplierEnum.YZF).isEmpty());
        // Lookup by org number keys the result by that number, even with all flags null.
        assertTrue(TsateChannelBusiness.getDeclareConfigByOrgNumber(Collections.singletonList("ORG001"), null, null, null).containsKey("ORG001"));
        assertEquals(1, TsateChannelBusiness.getByTaxOfficeIds(Collections.singletonList(world.office.getLong("id")), true)
                .get(world.office.getLong("id")).size());
        assertEquals(Collections.singleton(SupplierEnum.QXY), TsateChannelBusiness.getChannelInfoByOrganId(world.office.getLong("id")));
        // The channel row found for channel "8" points its taxorgancopy at the top office.
        assertEquals(world.topOffice.getLong("id"),
                TsateChannelBusiness.getChannel(orgs, Collections.singletonList("8")).get(world.orgId()).getLong("taxorgancopy.fbasedataid"));
    }

    @Test
    void channelOfADeclaration() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject declare = world.declaration("ccxws");
        DynamicObject other = world.declaration("qtsf_tysbb");
        // A base config at the top office binds QXY and an area code, which getAreaInfo reads
        // later.
        World.save("tsate_declare_base", "taxorgan", world.topOffice, "declarechannel", SupplierEnum.QXY.getId(), "xzqh", "130000");

        // Only the ccxws declaration resolves to a channel; the qtsf_tysbb one has no entry, and
        // getChannelByData returns null for it.
        Map<Long, SupplierEnum> channels = TsateChannelBusiness.getDeclareChannelByData(Arrays.asList(declare, other));
        assertEquals(SupplierEnum.QXY, channels.get(declare.getLong("id")));
        assertNull(channels.get(other.getLong("id")));
        assertEquals(SupplierEnum.QXY.getId(), TsateChannelBusiness.getChannel(declare.getLong("id")).getDynamicObject("declarechannel").getLong("id"));
        assertNull(TsateChannelBusiness.getChannelByData(other));
        assertEquals("130000", TsateChannelBusiness.getAreaInfo(declare.getLong("id")).getString("xzqh"));

        // A tsate_declare_query_list row for the same org and type also resolves to QXY.
        DynamicObject model2 = World.save("tsate_declare_query_list", "org", world.org, "type", "ccxws");
        assertEquals(SupplierEnum.QXY, TsateChannelBusiness.getDeclareChannel(Collections.singletonList(model2.getLong("id"))).get(model2.getLong("id")));
    }

    @Test
    void declareTypesAndDeclareConfig() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        // The enable flag is "1" for ccxws and "0" for qtsf_tysbb.
        saveBaseConfig(world, "1", "ccxws");
        saveBaseConfig(world, "0", "qtsf_tysbb");
        List<Long> orgs = Collections.singletonList(world.orgId());

        // These three type queries return only the enabled type, while
        // getOrgDeclareTypeFromBaseConfig must return two entries for the org.
        assertEquals(Collections.singleton("ccxws"), TsateChannelBusiness.getAllDeclareTYpeFromBaseConfig());
        assertEquals(Collections.singleton("ccxws"), TsateChannelBusiness.getAllDeclareTYpeIdFromBaseConfig());
        assertEquals(Collections.singleton("ccxws"), TsateChannelBusiness.getOrgDeclareTypeId(orgs));
        assertEquals(2, TsateChannelBusiness.getOrgDeclareTypeFromBaseConfig(orgs).size());

        DynamicObject config = World.save("tsate_declare_config", "forgid", world.office, "org", world.org, "enable", "1");
        // The true flag finds the enabled config at the office; false finds none.
        assertEquals(1, TsateDeclareConfigBusiness.getByTaxOfficeIds(new Long[]{world.office.getLong("id")}, true).length);
        assertEquals(0, TsateDeclareConfigBusiness.getByTaxOfficeIds(new Long[]{world.office.getLong("id")}, false).length);
        assertEquals(config.getLong("id"), TsateDeclareConfigBusiness.getOneConfigIdByOrgId(world.orgId()).getLong("id"));
    }

    /**
     * Saves a tsate_declare_base at the top office with the given enable flag and one sblx row
     * whose fbasedataid is the declare type.
     */
    private static void saveBaseConfig(World world, String enable, String declareType) {
        DynamicObject base = BusinessDataServiceHelper.newDynamicObject("tsate_declare_base");
        base.set("taxorgan", world.topOffice);
        base.set("enable", enable);
        base.getDynamicObjectCollection("sblx").addNew().set("fbasedataid", declareType);
        SaveServiceHelper.save(new DynamicObject[]{base});
    }

    @Test
    void taxOfficeHierarchy() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        TaxofficeConfig config = new TaxofficeConfig();
        List<Long> orgs = Collections.singletonList(world.orgId());
        // Without an org config, resolving an org's office throws KDBizException.
        assertThrows(KDBizException.class, () -> config.getTaxofficeId(orgs));

        // Maps every requested org to the World's office.
        config.setOrgCfg(orgIds -> {
            Map<Long, Long> map = new HashMap<>();
            orgIds.forEach(id -> map.put(id, world.office.getLong("id")));
            return map;
        });
        // The office resolves up to the top office, whose info carries the expected name, and
        // getParentTaxauthorityById returns that same top office.
        assertEquals(world.topOffice.getLong("id"), config.getTopTaxofficeId(orgs).get(world.orgId()));
        assertEquals("河北省税务局", config.getTaxofficeInfo(world.topOffice.getLong("id")).get("name"));
        assertEquals(world.topOffice.getLong("id"), TsateChannelBusiness.getParentTaxauthorityById(world.office.getLong("id")));
    }
}

/*
 * Builds the shared fixture for the business tests in the in-memory store. It resets the store,
 * the job queue and the request user, then saves a local tax office under a top office, an org
 * with its tax main and tax registration, three template types, one tax item per TaxEnum constant,
 * and a declare channel bound to the top office. Tests call build first, then declaration, save
 * and channel as needed. The public fields hold the saved offices and org so that later rows can
 * reference them.
 */
package kd.taxc.tsate.business;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.schedule.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * The common world of the tests, saved through the platform's save API: a top tax office with a local office, an org
 * with its tax main and tax registration, the tax items, and a channel configured at the top office for some declare types.
 */
public class World {

    /**
     * User id that build puts in the request context; the checklist download test expects
     * dispatched jobs to carry it as operatorid.
     */
    public static final long USER = 9001L;

    public DynamicObject topOffice;
    public DynamicObject office;
    public DynamicObject org;

    public static World build(SupplierEnum channel, String... declareTypes) {
        // Clearing first makes each build start empty, so job counts and load()[0] lookups of the
        // tax main see only this world; calling build again mid-test discards everything saved
        // before.
        MemoryStore.clear();
        JobQueue.clear();
        RequestContext.set(new RequestContext(USER));
        World world = new World();
        world.topOffice = save("bastax_taxorgan", "number", "13000000000", "name", "河北省税务局");
        // Through this parent link, declarations filed at the local office reach the channel that
        // channel() binds to the top office, as the send tests show.
        world.office = save("bastax_taxorgan", "number", "13010000000", "name", "石家庄市税务局", "parent", world.topOffice);
        world.org = save("bos_org", "number", "ORG001", "name", "测试公司", "enable", "1");
        // Status C with istaxpayer and enable set is the state the declare validations accept; the
        // test that changes status to A gets its declarations refused.
        save("tctb_tax_main", "orgid", world.org, "taxoffice", world.office, "istaxpayer", true, "enable", "1",
                "status", "C", "unifiedsocialcode", "91130100TEST");
        // Saved with the org's own primary key as id, so the registration and the org share one
        // key.
        save("bastax_taxorg", "id", world.org.getPkValue(), "org", world.org, "unifiedsocialcode", "91130100TEST");
        // Each template type's id is its code, the same string channel() puts in taxtypecopy and
        // declaration() puts in templatetype.
        for (String type : new String[]{"ccxws", "qtsf_tysbb", "qtsf_fsstysbb"}) {
            save("bdtaxr_template_type", "id", type, "number", type, "name", type);
        }
        for (TaxEnum tax : TaxEnum.values()) {
            save("bastax_taxitem", "id", tax.getId(), "number", tax.getCode(), "name", tax.getName());
        }
        world.channel(channel, declareTypes);
        return world;
    }

    /**
     * Saves an enabled config for the supplier with one organ row for the top office and one tax
     * type row per declare type; with no types it lists none.
     */
    public DynamicObject channel(SupplierEnum channel, String... declareTypes) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("tsate_declare_channel");
        config.set("declarechannel", channel.getId());
        config.set("enable", "1");
        config.getDynamicObjectCollection("taxorgancopy").addNew().set("fbasedataid", topOffice.getPkValue());
        for (String type : declareTypes) {
            config.getDynamicObjectCollection("taxtypecopy").addNew().set("fbasedataid", type);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        return config;
    }

    /**
     * An audited, not yet declared model 3 declaration of the org for January 2025.
     */
    public DynamicObject declaration(String type) {
        return save("tpo_declare_main_tsc", "org", org, "templatetype", type, "taxauthority", office,
                "skssqq", date("2025-01-01"), "skssqz", date("2025-01-31"), "billstatus", "C",
                "declarestatus", "editing", "paystatus", "unpaid", "nsrmc", "测试公司", "nsrsbh", "91130100TEST");
    }

    /**
     * Names and values alternate, so an odd length or a non-String name throws; with no pairs it
     * saves an empty object, as the copying test does.
     */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    public long orgId() {
        return org.getLong("id");
    }
}

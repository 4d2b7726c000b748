/*
 * Builds two tax organs where the city's parent is the province, plus an organization with its tax
 * subject and registration, a template type, a declare channel, and two declarations with their
 * detail rows, all saved through the platform's save helper. It then looks up the channel of each
 * declaration and runs direct-declaration validation on both ids. It sends only the one still
 * editing, prints the dispatched jobs, and prints the execution record left for that declaration.
 * Every later step reads the rows saved earlier, so the saves must come first.
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.DirectDeclareServiceImpl;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * Signs in a user, saves a small world through the platform's save API, then validates and sends two declarations
 * the way the module's plug-ins do, and reads back the execution record.
 */
public class DeclareExample {

    /**
     * Takes alternating field name and value arguments, so ("number", "X", "name", "Y") sets two
     * fields; an odd count makes fieldValues[i + 1] index past the end of the array. The returned
     * object is the same one passed to save.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static void main(String[] args) {
        // Every helper call below runs after this request context is set.
        RequestContext.set(new RequestContext(10001L));

        DynamicObject province = save("bastax_taxorgan", "number", "13000000000", "name", "河北省税务局");
        // The declarations below name the city as taxauthority, while the channel further down is
        // bound to the province.
        DynamicObject city = save("bastax_taxorgan", "number", "13010000000", "name", "石家庄市税务局", "parent", province);
        DynamicObject org = save("bos_org", "number", "ORG001", "name", "示例公司", "enable", "1");
        save("tctb_tax_main", "orgid", org, "taxoffice", city, "istaxpayer", true, "enable", "1", "status", "C",
                "unifiedsocialcode", "91130100EXAMPLE");
        // The registration row's id is the organization's pk, the same organization held in its
        // org field.
        save("bastax_taxorg", "id", org.getPkValue(), "org", org, "unifiedsocialcode", "91130100EXAMPLE");
        save("bdtaxr_template_type", "id", "ccxws", "number", "ccxws", "name", "财产和行为税");

        // Built by hand rather than through save() because its multi-select fields are
        // collections, filled with addNew before the single save call.
        DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("tsate_declare_channel");
        channel.set("declarechannel", SupplierEnum.QXY.getId());
        channel.set("enable", "1");
        channel.getDynamicObjectCollection("taxorgancopy").addNew().set("fbasedataid", province.getPkValue());
        channel.getDynamicObjectCollection("taxtypecopy").addNew().set("fbasedataid", "ccxws");
        SaveServiceHelper.save(new DynamicObject[]{channel});

        Date start = DateUtils.stringToDate("2025-01-01");
        Date end = DateUtils.stringToDate("2025-03-31");
        DynamicObject ready = save("tpo_declare_main_tsc", "org", org, "templatetype", "ccxws", "taxauthority", city,
                "skssqq", start, "skssqz", end, "billstatus", "C", "declarestatus", "editing", "nsrmc", "示例公司");
        // Same org, template type, tax authority and period as ready; only declarestatus differs.
        DynamicObject declared = save("tpo_declare_main_tsc", "org", org, "templatetype", "ccxws", "taxauthority", city,
                "skssqq", start, "skssqz", end, "billstatus", "C", "declarestatus", "declared", "nsrmc", "示例公司");
        // Each declaration gets one detail row tied to it through sbbid, its pk.
        for (DynamicObject declare : Arrays.asList(ready, declared)) {
            save("tcret_ccxws_zb_hb", "sbbid", declare.getPkValue(), "taxtype", "印花税", "startdate", start, "enddate", end);
        }
        List<Long> ids = Arrays.asList(ready.getLong("id"), declared.getLong("id"));

        System.out.println("== channel of ORG001's declarations");
        Map<Long, SupplierEnum> channels = TsateChannelBusiness.getDeclareChannelByData(Arrays.asList(ready, declared));
        System.out.println(channels);

        DirectDeclareServiceImpl service = new DirectDeclareServiceImpl();
        System.out.println("== validation before a direct declaration");
        service.validateDeclareData(ids).forEach(System.out::println);

        System.out.println("== send the declaration that passed");
        // Only ready's id is sent; declared is left out.
        service.sendTask(Collections.singletonList(ready.getLong("id"))).forEach(System.out::println);
        System.out.println("dispatched jobs: " + JobQueue.getDispatched());

        System.out.println("== execution record of the sent declaration");
        // Looks the record up by the sent declaration's id together with the EDITING status.
        DynamicObject record = TsateDeclareRecordBusiness.getRecordBySbbid(ready.getLong("id"), DeclareStatusEnum.EDITING);
        System.out.println("billno=" + record.getString("billno") + " tasktype=" + record.getString("executetype")
                + " channel=" + record.getString("channel") + " status=" + record.getString("executestatus"));
    }
}

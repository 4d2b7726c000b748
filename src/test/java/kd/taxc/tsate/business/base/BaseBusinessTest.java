/*
 * Tests the annotation-driven handler lookup of AbstractAnnotationBaseFactory and the static field
 * helpers of AbstractBaseBusiness. The nested annotation, interface and classes form a small
 * handler set in this package for SenderFactory to scan. fieldCopying builds a World, copies
 * fields from a saved declaration into an empty one, and checks the copied values as well as the
 * failures on a null source or an unknown field.
 */
package kd.taxc.tsate.business.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.AbstractBaseBusiness;
import kd.taxc.tsate.business.World;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;

class BaseBusinessTest {

    /**
     * Runtime retention lets the factory read the annotation through reflection; with the default
     * class retention it would not be visible at run time and no handler would match.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Channel {
        String value();
    }

    public interface Sender {
    }

    @Channel("8")
    public static class QxySender implements Sender {
    }

    @Channel("1")
    public static class YzfSender implements Sender {
    }

    /**
     * Carries the same value as QxySender but does not implement Sender, so the lookup for 8
     * returning one QxySender shows the factory filters by hanlderClass as well as by annotation.
     */
    @Channel("8")
    public static class QxyNotASender {
    }

    /**
     * The scanned classPath is this test's own package, which holds the three annotated classes
     * above.
     */
    @AnnotationFactory(classPath = "kd.taxc.tsate.business.base", hanlderAnnotation = Channel.class, hanlderClass = Sender.class)
    static class SenderFactory extends AbstractAnnotationBaseFactory<Sender> {
        @Override
        protected boolean match(Object params, Annotation anno) {
            // params is the channel string given to getHandler; since equals compares it with a
            // String, a non-String argument never matches.
            return ((Channel) anno).value().equals(params);
        }

        List<Sender> senders(String channel) {
            return getHandler(channel);
        }
    }

    /**
     * Lacks the AnnotationFactory annotation, and the test expects its constructor to throw
     * KDBizException, so the failure comes at construction rather than at lookup.
     */
    static class UnannotatedFactory extends AbstractAnnotationBaseFactory<Sender> {
        @Override
        protected boolean match(Object params, Annotation anno) {
            return true;
        }
    }

    @Test
    void annotationFactoryFindsItsHandlers() {
        List<Sender> senders = new SenderFactory().senders("8");
        assertEquals(1, senders.size());
        assertTrue(senders.get(0) instanceof QxySender);
        // No annotated class has the value 2, so the lookup yields an empty list rather than an
        // exception.
        assertTrue(new SenderFactory().senders("2").isEmpty());
        assertThrows(KDBizException.class, UnannotatedFactory::new);
    }

    @Test
    void fieldCopying() {
        World world = World.build(SupplierEnum.QXY, "ccxws");
        DynamicObject source = world.declaration("ccxws");
        // An entity name with no field pairs saves an empty declaration to copy into.
        DynamicObject target = World.save("tpo_declare_main_tsc");

        Map<String, Object> map = AbstractBaseBusiness.getDynObjMap(source, "nsrmc", "declarestatus");
        assertEquals("测试公司", map.get("nsrmc"));
        AbstractBaseBusiness.copyFieldsByString(source, target, "nsrmc,nsrsbh", ",");
        // A null separator still copies the single named field.
        AbstractBaseBusiness.copyFieldsByString(source, target, "declarestatus", null);
        AbstractBaseBusiness.copyFieldsByList(source, target, Arrays.asList("org", "skssqq"));
        assertEquals("91130100TEST", target.getString("nsrsbh"));
        assertEquals("editing", target.getString("declarestatus"));
        // Copying the org reference makes org.id readable on the target.
        assertEquals(world.orgId(), target.getLong("org.id"));
        assertEquals(source.getDate("skssqq"), target.getDate("skssqq"));
        assertThrows(KDBizException.class, () -> AbstractBaseBusiness.copyFieldsByList(null, target, Arrays.asList("nsrmc")));
        // A misspelt field makes the whole call fail with the fixed message below instead of being
        // skipped.
        KDBizException misspelt = assertThrows(KDBizException.class,
                () -> AbstractBaseBusiness.copyFieldsByString(source, target, "nsrmc;nsrsbhh", ";"));
        assertEquals("复制参数失败,请检查格式和字段是否符合要求", misspelt.getMessage());
    }
}

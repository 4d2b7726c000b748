/*
 * Declares a type-level annotation kept at run time, so reflection can read its three elements
 * from an annotated class.
 */
package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解工厂：扫描classPath包下带hanlderAnnotation注解的处理器类，可按hanlderClass过滤类型
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationFactory {

    String classPath();

    Class<?> hanlderAnnotation();

    /**
     * Object.class when not given.
     */
    Class<?> hanlderClass() default Object.class;
}

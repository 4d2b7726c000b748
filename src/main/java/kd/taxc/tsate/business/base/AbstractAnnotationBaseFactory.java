/*
 * Base for factories that find handler classes by annotation. The concrete subclass carries an
 * AnnotationFactory annotation giving a package path, a marker annotation and an optional handler
 * type. The constructor scans that path once and caches the classes it finds. Each getHandler call
 * asks the subclass's match method whether a cached class's marker annotation fits the given
 * params, and creates a new instance of every class that fits.
 */
package kd.taxc.tsate.business.base;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.ResourceUtils;

public abstract class AbstractAnnotationBaseFactory<T> {
	
	Log LOGGER = LogFactory.getLog(AbstractAnnotationBaseFactory.class);

	/**
	 * Filled once in the constructor; later getHandler calls reuse it and never rescan.
	 */
	private List<Class> classCache;

	protected AbstractAnnotationBaseFactory() {
		// The scan runs during construction, so a subclass without AnnotationFactory, with an
		// empty class path or with no marker annotation fails here with a KDBizException.
		classCache = scanHandlerClass();
	}

	/**
	 * Returns a fresh list, empty when nothing matches; each call creates new instances instead of
	 * reusing earlier ones.
	 */
	protected List<T> getHandler(Object params) {

		List<T> handlers = new ArrayList<>(8);

		for (Class clazz : classCache) {

			Annotation anno = clazz.getAnnotation(annotionClass());

			if (match(params, anno)) {
				try {
					// Needs an accessible no-argument constructor; the cast to T is unchecked.
					handlers.add((T) clazz.newInstance());
				} catch (Exception e) {
					// A class that cannot be created is logged and skipped, so the other matching
					// handlers are still returned.
					LOGGER.error("获取处理器失败："+ ExceptionUtil.toString(e));
				}
			}
		}

		return handlers;
	}

	@SuppressWarnings("rawtypes")
	private List<Class> scanHandlerClass() {

		List<Class> handlerClasses = ResourceUtils.scanClassWithAnnotion(classPath(), annotionClass());

		Class clazz = handlerClass();

		if (clazz != null) {
			// Keeps only classes that are the configured handler type or a subtype of it.
			return handlerClasses.stream().filter(i -> clazz.isAssignableFrom(i)).collect(Collectors.toList());
		}

		return handlerClasses;
	}

	protected String classPath() {

		AnnotationFactory anno = checkFactoryAnnotation();

		String classPath = anno.classPath();

		// A null or empty path is rejected; there is no default path.
		if (classPath == null || classPath.length() == 0) {
			throw new KDBizException(ResManager.loadKDString("注解工厂错误：扫描类路径未配置", "AbstractAnnotationBaseFactory_1", "taxc-tsate-business", new Object[0]));
		}

		return classPath;
	}

	@SuppressWarnings("rawtypes")
	protected Class annotionClass() {

		AnnotationFactory anno = checkFactoryAnnotation();

		Class clazz = anno.hanlderAnnotation();

		if (clazz == null) {
			throw new KDBizException(ResManager.loadKDString("注解工厂错误：注解类未配置", "AbstractAnnotationBaseFactory_2", "taxc-tsate-business", new Object[0]));
		}

		return clazz;
	}

	protected abstract boolean match(Object params, Annotation anno);

	@SuppressWarnings("rawtypes")
	protected Class handlerClass() {

		AnnotationFactory anno = checkFactoryAnnotation();

		Class clazz = anno.hanlderClass();

		// A null handler type is only logged and is returned as is, which makes scanHandlerClass
		// skip its type filter.
		if (clazz == null) {
			LOGGER.info(ResManager.loadKDString("注解工厂将不强制过滤处理器类型", "AbstractAnnotationBaseFactory_3", "taxc-tsate-business", new Object[0]));
		}

		return clazz;
	}

	private AnnotationFactory checkFactoryAnnotation() {

		// Looks up the annotation on the runtime class of this instance, that is, the concrete
		// factory.
		AnnotationFactory anno = this.getClass().getAnnotation(AnnotationFactory.class);

		if (anno == null) {
			throw new KDBizException(ResManager.loadKDString("注解工厂缺少注解AnnotationFactory", "AbstractAnnotationBaseFactory_4", "taxc-tsate-business", new Object[0]));
		}

		return anno;
	}
}

/*
 * Lets a subclass react to its own annotations during Spring bean creation: the subclass names the
 * annotation types, and the callbacks receive each match along with the bean factory. Type matches
 * may replace the bean and are recorded, so they can be replayed once the context has refreshed.
 * Field and method matches inject values while properties are populated. setBeanFactory must run
 * before any callback, since every callback uses the factory it stores.
 */
package com.baidu.bigpipe.spring.annotation;

import com.baidu.bigpipe.spring.PlaceholderResolved;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Bean post-processor that hands annotated beans, fields and methods to its subclass: the type
 * annotations of getTypeAnnotation after a bean is initialized, and again once the context has
 * started; the field and method annotations of getMethodFieldAnnotation when the bean's properties
 * are set. destroy runs when the context closes.
 */
public abstract class AbstractAnnotationParserCallback implements
        InstantiationAwareBeanPostProcessor, BeanFactoryAware,
        ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    /**
     * Cast from the factory Spring passes in; a factory of any other type throws
     * ClassCastException in setBeanFactory.
     */
    private ConfigurableListableBeanFactory beanFactory;

    private PlaceholderResolved placeholderResolved;

    /**
     * Type annotations found, with their bean and its name, for annotationAtTypeAfterStarted.
     */
    private final List<Object[]> typeAnnotated = new ArrayList<>();

    /**
     * The returned object is what Spring keeps for this bean name; it may be the bean itself or a
     * wrapper.
     */
    public abstract Object annotationAtType(Annotation t, Object bean, String beanName,
            ConfigurableListableBeanFactory beanFactory) throws BeansException;

    /**
     * Called with the object that annotationAtType returned, not the original bean.
     */
    public abstract void annotationAtTypeAfterStarted(Annotation t, Object bean, String beanName,
            ConfigurableListableBeanFactory beanFactory) throws BeansException;

    public abstract Object annotationAtField(Annotation t, Object value, String beanName,
            PropertyValues pvs, ConfigurableListableBeanFactory beanFactory, Field field)
            throws BeansException;

    /**
     * value is always null on entry; a non-null result becomes the argument passed to the
     * annotated method.
     */
    public abstract Object annotationAtMethod(Annotation t, Object value, String beanName,
            PropertyValues pvs, ConfigurableListableBeanFactory beanFactory, Method method)
            throws BeansException;

    public abstract List<Class<? extends Annotation>> getTypeAnnotation();

    public abstract List<Class<? extends Annotation>> getMethodFieldAnnotation();

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
        // The lambda reads beanFactory at call time, so resolvers added to the factory later still
        // apply.
        this.placeholderResolved = text -> this.beanFactory.resolveEmbeddedValue(text);
    }

    /**
     * Resolves the ${...} placeholders of an annotation attribute.
     */
    protected String parsePlaceholder(String text) {
        return placeholderResolved.doResolved(text);
    }

    /**
     * A field is set to what annotationAtField returns; a method taking one argument is called
     * with what annotationAtMethod returns, unless that is null.
     */
    @Override
    public PropertyValues postProcessProperties(PropertyValues pvs, Object bean, String beanName)
            throws BeansException {
        // Runs once per annotation type, in list order, so a member carrying two listed
        // annotations is handled twice.
        for (Class<? extends Annotation> type : getMethodFieldAnnotation()) {
            // doWithFields also walks superclass fields, so inherited annotated fields are filled
            // as well.
            ReflectionUtils.doWithFields(bean.getClass(), field -> {
                Annotation t = field.getAnnotation(type);
                if (t != null) {
                    ReflectionUtils.makeAccessible(field);
                    Object value = annotationAtField(t, field.get(bean), beanName, pvs,
                            beanFactory, field);
                    // Writes whatever came back, so a null result clears the field.
                    field.set(bean, value);
                }
            });
            ReflectionUtils.doWithMethods(bean.getClass(), method -> {
                Annotation t = method.getAnnotation(type);
                if (t != null) {
                    Object value = annotationAtMethod(t, null, beanName, pvs, beanFactory, method);
                    // Null results are skipped, and so are methods with no parameters or several;
                    // annotationAtMethod is still called for them.
                    if (value != null && method.getParameterCount() == 1) {
                        ReflectionUtils.makeAccessible(method);
                        ReflectionUtils.invokeMethod(method, bean, value);
                    }
                }
            });
        }
        // pvs is returned unchanged, because injection happens by reflection and not through
        // property values.
        return pvs;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        for (Class<? extends Annotation> type : getTypeAnnotation()) {
            Annotation t = AnnotationUtils.findAnnotation(bean.getClass(), type);
            if (t != null) {
                // For example, with type annotations A then B, and A's callback returning a proxy,
                // B is looked up on the proxy's class and is passed the proxy.
                bean = annotationAtType(t, bean, beanName, beanFactory);
                typeAnnotated.add(new Object[] { t, bean, beanName });
            }
        }
        return bean;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The list is never cleared, so each later refresh of the context replays every entry
        // again.
        for (Object[] found : typeAnnotated) {
            annotationAtTypeAfterStarted((Annotation) found[0], found[1], (String) found[2],
                    beanFactory);
        }
    }
}

/*
 * Marks a Spring bean class as a pipelet message listener; MessageListenerAnnotationResolver
 * resolves placeholders in these attributes and builds a subscriber from a copy of the named
 * BigPipeConf bean. Empty pipeletName, cluster and pipeletId keep the configuration's values, and
 * an empty bodyConverter selects a string converter.
 */
package com.baidu.bigpipe.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface MessageListener {
	
	/**
	 * pipeletName
	 */
	String pipeletName() default "";
	/**
	 * bigpipeConf
	 */
	String bigPipeConf() default "bigPipeConf";
	/**
	 * cluster
	 */
	String cluster() default "";
	/**
	 * pipeletId
	 */
	String pipeletId() default "";
	/**
	 * subcribePositionStore
	 */
	String subcribePositionStore() default "localFileSubcribePositionStore";
	/**
	 * bodyConverter
	 */
	String bodyConverter() default "";

}

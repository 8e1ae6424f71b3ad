package com.baidu.bigpipe.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * a {@code MessageSender} annotation indicates that a field declared on a Class
 * type is to be used in sending message. This will inject the
 * {@code SimpleNoneBlockingPubClient}.
 * 
 * 
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface MessageSender {
	// pipelet name
	String pipeletName() default "";
	// config;bigPipeConf expressions support spring placehold
	String bigPipeConf();
	// cluster
	String cluster() default "";
	// pipeletId
	String pipeletId() default "";
}

package com.baidu.bigpipe.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * for {@code Spring} bean only
 * 
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface QueueMessageListener {
	//pipeletName
	String pipeletName() default "";
	//config
	String bigPipeConf() default "bigPipeConf";
	//cluster 
    String cluster() default "";
    //queue
    String queue() default ""; 
    //bodyConverter
	String bodyConverter() default "";
}

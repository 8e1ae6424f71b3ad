/*
 * Turns bigpipe annotations on Spring beans into configured clients and keeps them for shutdown.
 * MessageListener and QueueMessageListener on a class each build a subscriber that delivers to
 * that bean; MessageSender on a field builds a SimpleNoneBlockingPubClient that replaces the
 * field's value. Every builder fetches the named BigPipeConf bean, clones it, overrides values
 * from non-empty annotation attributes after passing them through parsePlaceholder, and calls init
 * last. Each created object is added to one of three lists, and destroy shuts down everything in
 * them.
 */
package com.baidu.bigpipe.spring.annotation;

import com.baidu.bigpipe.driver.DefaultListenerSubscriber;
import com.baidu.bigpipe.driver.DefaultQueueListenerSubscriber;
import com.baidu.bigpipe.driver.ListenerSubscriber;
import com.baidu.bigpipe.driver.QueueListenerSubscriber;
import com.baidu.bigpipe.driver.SimpleNoneBlockingPubClient;
import com.baidu.bigpipe.driver.converter.sub.MessageBodyConverter;
import com.baidu.bigpipe.driver.converter.sub.StringMessageBodyConverter;
import com.baidu.bigpipe.position.store.SubcribePositionStore;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.sub.BigpipeMessageListener;
import com.baidu.bigpipe.transport.sub.PipeletIdAwareBigpipeMessageListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.NumberUtils;
import org.springframework.util.StringUtils;

/**
 * for resove annotation
 * 
 */
public class MessageListenerAnnotationResolver extends AbstractAnnotationParserCallback {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageListenerAnnotationResolver.class);
	
	/**
	 * Every subscriber built from a MessageListener annotation, kept so destroy can shut it down.
	 */
	private List<ListenerSubscriber> listenerSubscribers = new ArrayList<>();
	
	/**
	 * Every subscriber built from a QueueMessageListener annotation, for destroy.
	 */
	private List<QueueListenerSubscriber> queueListenerSubscribers = new ArrayList<>();
	
	/**
	 * Every client injected for a MessageSender field, for destroy.
	 */
	private List<SimpleNoneBlockingPubClient> clients = new ArrayList<>();

	/**
	 * The two checks are independent, so a bean carrying both annotations gets two subscribers. A
	 * bean lacking the required listener interface fails initialization with
	 * BeanInitializationException. The bean itself is always returned unchanged.
	 */
	@Override
	public Object annotationAtType(Annotation t, Object bean, String beanName,
			ConfigurableListableBeanFactory beanFactory) throws BeansException {
		if(t instanceof MessageListener) {
			if(!(bean instanceof BigpipeMessageListener)) {
				throw new BeanInitializationException("Annotation 'MessageListener' for target '" 
										+ beanName+ "' is not implments " + BigpipeMessageListener.class.getName());
			}
			LOGGER.info("Annotation 'MessageListener' for target '"+ beanName + "' detected and add to message listener callback.");
			ListenerSubscriber listenerSubscriber = doParseListenerSubscriber((MessageListener)t, (BigpipeMessageListener) bean, beanName,beanFactory);
			listenerSubscribers.add(listenerSubscriber);
		}
		if(t instanceof QueueMessageListener) {
			if(!(bean instanceof PipeletIdAwareBigpipeMessageListener)) {
				throw new BeanInitializationException("Annotation 'QueueMessageListener' for target '" 
										+ beanName+ "' is not implments " + PipeletIdAwareBigpipeMessageListener.class.getName());
			}
			LOGGER.info("Annotation 'QueueMessageListener' for target '" + beanName + "' detected and add to queue message listener callback.");
			QueueListenerSubscriber queueListenerSubscriber = doParseQueueListenerSubscriber((QueueMessageListener)t, 
										(PipeletIdAwareBigpipeMessageListener) bean, beanName,beanFactory);
			queueListenerSubscribers.add(queueListenerSubscriber);
		}
		return bean;
	}

	private ListenerSubscriber doParseListenerSubscriber(MessageListener t, BigpipeMessageListener bean, String beanName,
			ConfigurableListableBeanFactory beanFactory) {
		String bigPipeConfBeanName = parsePlaceholder(t.bigPipeConf());
		BigPipeConf bigPipeConf = beanFactory.getBean(bigPipeConfBeanName,BigPipeConf.class);
		// Working on a clone keeps per-annotation overrides out of the shared BigPipeConf bean
		// that other listeners and senders also copy.
		BigPipeConf eBigPipeConf = bigPipeConf.clone();
		if(!StringUtils.isEmpty(t.pipeletName())) {
			String pipeLetName = parsePlaceholder(t.pipeletName());
			eBigPipeConf.setPipeletName(pipeLetName);
		}
		if(!StringUtils.isEmpty(t.cluster())) {
			String cluster = parsePlaceholder(t.cluster());
			eBigPipeConf.setCluster(cluster);
		}
		if(!StringUtils.isEmpty(t.pipeletId())) {
			String pipeletId = parsePlaceholder(t.pipeletId());
			// The resolved text must parse as an Integer; otherwise the parse throws and bean
			// processing fails.
			eBigPipeConf.setPipeletId(NumberUtils.parseNumber(pipeletId, Integer.class));
		}
		
		DefaultListenerSubscriber listenerSubscriber = new DefaultListenerSubscriber();
		listenerSubscriber.setConf(eBigPipeConf);
		// The attribute defaults to localFileSubcribePositionStore, so a bean of that name and
		// type must exist unless the annotation sets this attribute to an empty string.
		if(!StringUtils.isEmpty(t.subcribePositionStore())) {
			String name = parsePlaceholder(t.subcribePositionStore());
			SubcribePositionStore subcribePositionStore = beanFactory.getBean(name, SubcribePositionStore.class);
			listenerSubscriber.setPositionStore(subcribePositionStore);
		}
		MessageBodyConverter messageBodyConverter;
		if(!StringUtils.isEmpty(t.bodyConverter())) {
			String bodyConverter = parsePlaceholder(t.bodyConverter());
			messageBodyConverter = beanFactory.getBean(bodyConverter, MessageBodyConverter.class);
		} else {
			messageBodyConverter = new StringMessageBodyConverter();
		}
		listenerSubscriber.setBodyConverter(messageBodyConverter);
		listenerSubscriber.setMessageListener(bean);
		// init comes only after conf, position store, converter and listener are all set.
		listenerSubscriber.init();
		return listenerSubscriber;
	}
	

	
	/**
	 * Same clone-and-override steps as doParseListenerSubscriber, but no pipeletId override and no
	 * position store are applied.
	 */
	private QueueListenerSubscriber doParseQueueListenerSubscriber(QueueMessageListener t,
			PipeletIdAwareBigpipeMessageListener bean, String beanName, ConfigurableListableBeanFactory beanFactory) {
		String bigPipeConfBeanName = parsePlaceholder(t.bigPipeConf());
		BigPipeConf bigPipeConf = beanFactory.getBean(bigPipeConfBeanName,BigPipeConf.class);
		BigPipeConf eBigPipeConf = bigPipeConf.clone();
		if(!StringUtils.isEmpty(t.pipeletName())) {
			String pipeLetName = parsePlaceholder(t.pipeletName());
			eBigPipeConf.setPipeletName(pipeLetName);
		}
		if(!StringUtils.isEmpty(t.cluster())) {
			String cluster = parsePlaceholder(t.cluster());
			eBigPipeConf.setCluster(cluster);
		}
		
		DefaultQueueListenerSubscriber listenerSubscriber = new DefaultQueueListenerSubscriber();
		listenerSubscriber.setConf(eBigPipeConf);
		MessageBodyConverter messageBodyConverter;
		if(!StringUtils.isEmpty(t.bodyConverter())) {
			String bodyConverter = parsePlaceholder(t.bodyConverter());
			messageBodyConverter = beanFactory.getBean(bodyConverter, MessageBodyConverter.class);
		} else {
			messageBodyConverter = new StringMessageBodyConverter();
		}
		listenerSubscriber.setBodyConverter(messageBodyConverter);
		listenerSubscriber.setMessageListener(bean);
		listenerSubscriber.init();
		return listenerSubscriber;
	}

	@Override
	public void annotationAtTypeAfterStarted(Annotation t, Object bean, String beanName,
			ConfigurableListableBeanFactory beanFactory) throws BeansException {
		//do-nothing
	}

	/**
	 * Returning the client makes it the field's injected value; fields with other annotations keep
	 * their value. Each annotated field gets its own client, even when two fields name the same
	 * configuration.
	 */
	@Override
	public Object annotationAtField(Annotation t, Object value, String beanName, PropertyValues pvs,
			ConfigurableListableBeanFactory beanFactory, Field field) throws BeansException {
		if(t instanceof MessageSender) {
			SimpleNoneBlockingPubClient client = doParseMessageSenderAnnotation((MessageSender) t,beanFactory);
			clients.add(client);
			return client;
		}
		return value;
	}

	private SimpleNoneBlockingPubClient doParseMessageSenderAnnotation(MessageSender t,
			ConfigurableListableBeanFactory beanFactory) {
		// MessageSender declares no default for bigPipeConf, so every annotated field must name a
		// configuration bean.
		String bigPipeConfBeanName = parsePlaceholder(t.bigPipeConf());
		BigPipeConf bigPipeConf = beanFactory.getBean(bigPipeConfBeanName,BigPipeConf.class);
		BigPipeConf eBigPipeConf = bigPipeConf.clone();
		if(!StringUtils.isEmpty(t.pipeletName())) {
			String pipeLetName = parsePlaceholder(t.pipeletName());
			eBigPipeConf.setPipeletName(pipeLetName);
		}
		if(!StringUtils.isEmpty(t.cluster())) {
			String cluster = parsePlaceholder(t.cluster());
			eBigPipeConf.setCluster(cluster);
		}
		if(!StringUtils.isEmpty(t.pipeletId())) {
			String pipeletId = parsePlaceholder(t.pipeletId());
			eBigPipeConf.setPipeletId(NumberUtils.parseNumber(pipeletId, Integer.class));
		}
		
		SimpleNoneBlockingPubClient client = new SimpleNoneBlockingPubClient();
		client.setConf(eBigPipeConf);
		client.init();
		return client;
	}

	/**
	 * Method annotations are passed through without change.
	 */
	@Override
	public Object annotationAtMethod(Annotation t, Object value, String beanName, PropertyValues pvs,
			ConfigurableListableBeanFactory beanFactory, Method method) throws BeansException {
		return value;
	}

	/**
	 * Class-level annotations this resolver handles in annotationAtType.
	 */
	@Override
	public List<Class<? extends Annotation>> getTypeAnnotation() {
		List<Class<? extends Annotation>> annos = new ArrayList<>();
		annos.add(MessageListener.class);
		annos.add(QueueMessageListener.class);	
		return annos;
	}

	/**
	 * Field annotations this resolver handles in annotationAtField.
	 */
	@Override
	public List<Class<? extends Annotation>> getMethodFieldAnnotation() {
		List<Class<? extends Annotation>> annos = new ArrayList<>();
		annos.add(MessageSender.class);	
		return annos;
	}

	/**
	 * Each shutDown runs in its own try block, so one failure is logged and the rest still close.
	 * Order is listener subscribers, then queue subscribers, then senders.
	 */
	@Override
	public void destroy() throws Exception {
		for(ListenerSubscriber listenerSubscriber: listenerSubscribers) {
			try {
				listenerSubscriber.shutDown();
			}catch(Exception e) {
				LOGGER.error("error on shutdown listener subscriber due to :" + e.getMessage(),e);
			}
		}
		for(QueueListenerSubscriber listenerSubscriber: queueListenerSubscribers) {
			try {
				listenerSubscriber.shutDown();
			}catch(Exception e) {
				LOGGER.error("error on shutdown listener subscriber due to :" + e.getMessage(),e);
			}
		}
		for(SimpleNoneBlockingPubClient client: clients) {
			try {
				client.shutDown();
			}catch(Exception e) {
				LOGGER.error("error on shutdown sender due to :" + e.getMessage(),e);
			}
		}
	}

}

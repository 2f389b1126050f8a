/*
 * Wires message beans as Spring creates them. After initialization each bean is classified by the
 * class behind any proxy. A direct subclass of BaseMessageProvider gets a poster built from its
 * Poster-marked class annotation, and a direct subclass of BaseMessageListener is hooked up
 * according to the annotation on its public onMessage(String) method. AliMQ and ActiveMQ listeners
 * are connected at once, while Disruptor listeners are only collected in the listeners map and
 * attached to their queues after every singleton exists, when all queues are started together.
 */
package brivitix.boot.annotation;

import brivitix.core.util.ProfileUtil;
import brivitix.message.BaseMessageListener;
import brivitix.message.BaseMessageProvider;
import brivitix.message.Poster;
import brivitix.message.PosterFactory;
import brivitix.message.activemq.ActiveMQListener;
import brivitix.message.activemq.ActiveMQListenerRegister;
import brivitix.message.aliyun.AliMQListener;
import brivitix.message.aliyun.AliMQListenerImpl;
import brivitix.message.disruptor.DisruptorListener;
import brivitix.message.disruptor.DisruptorQueueManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

public class MQAnnotationBeanPostProcessor
        implements BeanPostProcessor, Ordered, ApplicationContextAware, SmartInitializingSingleton {

    protected final Log log = LogFactory.getLog(getClass());

    private ApplicationContext applicationContext;
    /**
     * Maps each Disruptor listener bean to its destination; it is filled during post-processing
     * and read once in afterSingletonsInstantiated.
     */
    private Map<BaseMessageListener, String> listeners = new HashMap<>();

    @Autowired
    ActiveMQListenerRegister activeMQListenerRegister;

    @Override
    public int getOrder() {
        // Lowest precedence, so this runs after the other ordered post-processors and may receive
        // a bean they have already wrapped in a proxy.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        Class<?> targetClass = AopUtils.getTargetClass(bean);

        // Only the immediate superclass is compared, so a class two levels below either base class
        // is returned untouched.
        if (targetClass.getSuperclass().equals(BaseMessageProvider.class)) {
            registerMQProvider(targetClass, bean);
        } else if (targetClass.getSuperclass().equals(BaseMessageListener.class)) {
            registerMQListener(targetClass, bean);
        }

        return bean;
    }

    private void registerMQProvider(Class<?> targetClass, Object bean) {
        Annotation poster = null;
        // The first class annotation whose own type is marked with Poster is used, and any later
        // ones are ignored.
        for (Annotation annotation : targetClass.getAnnotations()) {
            if (annotation.annotationType().getAnnotation(Poster.class) != null) {
                poster = annotation;
                break;
            }
        }

        // Without such an annotation no poster is set and nothing is logged.
        if (poster != null) {
            PosterFactory posterFactory = new PosterFactory(applicationContext,
                    ProfileUtil.isProduction(applicationContext));
            ((BaseMessageProvider) bean).setPoster(posterFactory.getPoster(poster));

            log.info(String.format("Message provider '%s' registered with poster '%s'",
                    bean.getClass().getName(),
                    poster.annotationType().getName()));
        }
    }


    private void registerMQListener(Class<?> targetClass, Object bean) {
        Annotation listenerAnnotation = null;
        Method onMessageMethod = null;

        try {
            // getMethod finds only a public onMessage taking one String, whether inherited or
            // declared. If it is absent the exception is swallowed, the annotation stays null and
            // the bean is skipped.
            onMessageMethod = targetClass.getMethod("onMessage", String.class);
            // The first of the three listener annotations found ends the search, so at most one of
            // the branches below runs.
            for (Annotation annotation : onMessageMethod.getAnnotations()) {
                if (annotation.annotationType().equals(DisruptorListener.class)) {
                    listenerAnnotation = annotation;
                    break;
                }
                if (annotation.annotationType().equals(AliMQListener.class)) {
                    listenerAnnotation = annotation;
                    break;
                }
                if (annotation.annotationType().equals(ActiveMQListener.class)) {
                    listenerAnnotation = annotation;
                    break;
                }
            }
        } catch (NoSuchMethodException e) {
        }

        if (listenerAnnotation != null) {
            if (listenerAnnotation instanceof DisruptorListener) {
                String destination = ((DisruptorListener) listenerAnnotation).destination();
                // Not started here: the queues are attached in afterSingletonsInstantiated, after
                // all beans are created.
                listeners.put((BaseMessageListener) bean, destination);
                log.info(String.format("Message listener '%s' registered", targetClass.getName()));
            }
            if(listenerAnnotation instanceof AliMQListener){
                String destination = ((AliMQListener) listenerAnnotation).destination();
                // Starts listening immediately, during post-processing, with the production flag
                // taken from the active profile.
                new AliMQListenerImpl(destination,(BaseMessageListener) bean , ProfileUtil.isProduction(applicationContext),false).listen();
            }
            if(listenerAnnotation instanceof ActiveMQListener)
            {
                activeMQListenerRegister.processJmsListener((ActiveMQListener) listenerAnnotation,onMessageMethod,bean);
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Each listener is added to the queue manager under its recorded destination before any
        // queue runs.
        listeners.keySet().forEach(listener -> {
            DisruptorQueueManager.addListener(listener, listeners.get(listener));

            Class targetClass = AopUtils.getTargetClass(listener);
            log.info(String.format("Message listener '%s' started", targetClass.getName()));
        });

        // Called once after all listeners are added, even when none were collected.
        DisruptorQueueManager.runAllQueue();

        log.info("All disruptor queue running");
    }

}

/*
 * Turns one annotated method of a bean into a JMS endpoint with its own id. It resolves the
 * container factory bean named by the annotation and registers the container with Spring's
 * endpoint registry without starting it.
 */
package brivitix.message.activemq;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.config.JmsListenerContainerFactory;
import org.springframework.jms.config.JmsListenerEndpointRegistry;
import org.springframework.jms.config.MethodJmsListenerEndpoint;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;

/**
 * 把标记了 @ActiveMQListener 的方法注册为 JMS 监听者, 随 context 启动.
 */
public class ActiveMQListenerRegister {
    /**
     * Produces ids such as brivitix.message.activemq.ActiveMQListenerRegister#0, then #1, so no
     * two endpoints share one.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final DefaultMessageHandlerMethodFactory messageHandlerMethodFactory =
            new DefaultMessageHandlerMethodFactory();

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private JmsListenerEndpointRegistry jmsListenerEndpointRegistry;

    public ActiveMQListenerRegister() {
        // Set up here because this factory is created with new, not by Spring, and nothing else
        // would initialise it.
        messageHandlerMethodFactory.afterPropertiesSet();
    }

    public void processJmsListener(ActiveMQListener annotation, Method method, Object bean) {
        MethodJmsListenerEndpoint endpoint = new MethodJmsListenerEndpoint();
        endpoint.setId(getClass().getName() + "#" + counter.getAndIncrement());
        endpoint.setBean(bean);
        endpoint.setMethod(method);
        endpoint.setMessageHandlerMethodFactory(messageHandlerMethodFactory);
        endpoint.setDestination(annotation.destination());

        JmsListenerContainerFactory<?> factory =
                beanFactory.getBean(annotation.containerFactory(), JmsListenerContainerFactory.class);
        // false leaves the start to the registry's own lifecycle.
        jmsListenerEndpointRegistry.registerListenerContainer(endpoint, factory, false);
    }
}

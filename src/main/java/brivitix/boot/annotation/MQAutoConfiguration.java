/*
 * Supplies the beans the MQ post-processor relies on: the post-processor itself and the ActiveMQ
 * listener register, both marked as infrastructure, plus a JMS listener container factory built on
 * the injected ActiveMQ connection factory.
 */
package brivitix.boot.annotation;

import static org.springframework.beans.factory.config.BeanDefinition.ROLE_INFRASTRUCTURE;

import brivitix.message.activemq.ActiveMQListenerRegister;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;

@Configuration
@Role(ROLE_INFRASTRUCTURE)
public class MQAutoConfiguration {
    @Bean
    @Role(ROLE_INFRASTRUCTURE)
    public MQAnnotationBeanPostProcessor mqAnnotationBeanPostProcessor() {
        return new MQAnnotationBeanPostProcessor();
    }

    @Autowired
    ActiveMQConnectionFactory activeMQConnectionFactory;

    @Bean(name="topicContainerFactory")
    public DefaultJmsListenerContainerFactory jmsListenerContainerFactory4Topic(){
        DefaultJmsListenerContainerFactory factory = new DefaultJmsListenerContainerFactory();
        factory.setConnectionFactory(activeMQConnectionFactory);
        // Pub-sub mode makes containers from this factory listen on topics rather than queues;
        // listeners select it by the bean name topicContainerFactory.
        factory.setPubSubDomain(true);
        return factory;
    }

    @Bean
    @Role(ROLE_INFRASTRUCTURE)
    public ActiveMQListenerRegister activeMQListenerRegister()
    {
        return new ActiveMQListenerRegister();
    }
}

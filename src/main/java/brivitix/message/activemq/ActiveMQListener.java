/*
 * Method-level marker naming the JMS destination to listen on and the container factory bean used
 * to build its container.
 */
package brivitix.message.activemq;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActiveMQListener {
    String destination();

    /**
     * 监听 topic 时用 topicContainerFactory.
     */
    String containerFactory() default "jmsListenerContainerFactory";
}

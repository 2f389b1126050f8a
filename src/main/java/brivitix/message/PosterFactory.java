/*
 * Turns a poster annotation into a MessagePoster. Disruptor destinations publish in-process.
 * ActiveMQ ones send through the context's JmsTemplate to a queue or a topic. AliMQ ones send
 * through a started producer tagged with the environment. isProduction matters only for the AliMQ
 * tag.
 */
package brivitix.message;

import brivitix.message.activemq.ActiveMQPoster;
import brivitix.message.aliyun.AliMQListenerImpl;
import brivitix.message.aliyun.AliMQPoster;
import brivitix.message.disruptor.DisruptorPoster;
import brivitix.message.disruptor.DisruptorQueueManager;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.springframework.context.ApplicationContext;
import org.springframework.jms.core.JmsTemplate;

/**
 * 按消息提供者的注解生成 MessagePoster.
 */
public class PosterFactory {
    private ApplicationContext applicationContext;
    private boolean isProduction;

    public PosterFactory(ApplicationContext applicationContext, boolean isProduction) {
        this.applicationContext = applicationContext;
        this.isProduction = isProduction;
    }

    public MessagePoster getPoster(Annotation annotation) {
        if (annotation instanceof DisruptorPoster) {
            String destination = ((DisruptorPoster) annotation).destination();
            // The destination is captured now; whether a running queue exists is checked on each
            // publish.
            return message -> DisruptorQueueManager.publish(destination, message);
        }
        if (annotation instanceof ActiveMQPoster) {
            ActiveMQPoster poster = (ActiveMQPoster) annotation;
            // This is looked up when the poster is built, so a missing JmsTemplate bean fails here
            // rather than on the first post.
            JmsTemplate jmsTemplate = applicationContext.getBean(JmsTemplate.class);
            if (poster.topic()) {
                // The destination object is built once and reused for every send.
                ActiveMQTopic topic = new ActiveMQTopic(poster.destination());
                return message -> jmsTemplate.convertAndSend(topic, message);
            }
            ActiveMQQueue queue = new ActiveMQQueue(poster.destination());
            return message -> jmsTemplate.convertAndSend(queue, message);
        }
        if (annotation instanceof AliMQPoster) {
            String destination = ((AliMQPoster) annotation).destination();
            Producer producer = ONSFactory.createProducer(AliMQListenerImpl.getProperties(destination, false));
            // Each getPoster call creates and starts its own producer, which the returned lambda
            // keeps.
            producer.start();
            // This is the same tag the listeners of this environment subscribe with, so test and
            // production messages stay apart.
            String tag = AliMQListenerImpl.getTag(isProduction);
            return message -> producer.send(new Message(destination, tag, message.getBytes(StandardCharsets.UTF_8)));
        }
        // Any other annotation type is rejected, even one that carries @Poster.
        throw new IllegalArgumentException("Unknown poster " + annotation.annotationType().getName());
    }
}

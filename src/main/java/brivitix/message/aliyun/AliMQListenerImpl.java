/*
 * Subscribes one BaseMessageListener to an Aliyun MQ destination. listen builds a consumer from
 * the classpath properties file plus a group id for that destination. It filters by the
 * environment tag and passes each body to onMessage as UTF-8 text. PosterFactory also uses the
 * static helpers, so producers get the same group id and tag.
 */
package brivitix.message.aliyun;

import brivitix.message.BaseMessageListener;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.PropertyValueConst;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 阿里云 MQ 的监听者, 只收本环境(production 或 test)的消息.
 */
public class AliMQListenerImpl {
    private static final String PROPERTIES_FILE = "aliyun-mq.properties";
    private Log log = LogFactory.getLog(this.getClass());
    private String destination;
    private BaseMessageListener listener;
    private boolean isProduction;
    private boolean isBroadcasting;

    public AliMQListenerImpl(String destination, BaseMessageListener listener, boolean isProduction,
            boolean isBroadcasting) {
        this.destination = destination;
        this.listener = listener;
        this.isProduction = isProduction;
        this.isBroadcasting = isBroadcasting;
    }

    public void listen() {
        Consumer consumer = ONSFactory.createConsumer(getProperties(destination, isBroadcasting));
        // Only messages whose tag matches isProduction, production or test, are delivered; each is
        // committed after onMessage returns.
        consumer.subscribe(destination, getTag(isProduction), (message, context) -> {
            listener.onMessage(new String(message.getBody(), StandardCharsets.UTF_8));
            return Action.CommitMessage;
        });
        consumer.start();
        log.info(String.format("AliMQ listener '%s' started on '%s'", listener.getClass().getName(), destination));
    }

    /**
     * 读取 aliyun-mq.properties, 并设置该 destination 的 GROUP_ID.
     */
    public static Properties getProperties(String destination, boolean isBroadcasting) {
        try {
            // The file is read again on every call, so each consumer or producer gets its own
            // Properties.
            Properties properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource(PROPERTIES_FILE));
            // For example, destination orders gives the group id GID_orders.
            properties.put(PropertyKeyConst.GROUP_ID, "GID_" + destination);
            if (isBroadcasting) {
                // In broadcasting mode every consumer in the group receives each message, instead
                // of only one of them.
                properties.put(PropertyKeyConst.MessageModel, PropertyValueConst.BROADCASTING);
            }
            return properties;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getTag(boolean isProduction) {
        return isProduction ? "production" : "test";
    }
}

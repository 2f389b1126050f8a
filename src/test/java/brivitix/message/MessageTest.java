/*
 * Posts messages through three transports and checks that the listeners receive them: in-process
 * Disruptor destinations, an ActiveMQ queue and topic, and Aliyun MQ. Each provider takes its
 * transport and destination from its poster annotation. Each listener subscribes through the
 * annotation on onMessage and appends what it receives to its own blocking queue. The tests reach
 * every provider and listener through the autowired Application bean and read the queues with
 * timeouts, so a lost message fails the test instead of hanging it.
 */
package brivitix.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brivitix.boot.annotation.EnableMQ;
import brivitix.message.activemq.ActiveMQListener;
import brivitix.message.activemq.ActiveMQPoster;
import brivitix.message.aliyun.AliMQListener;
import brivitix.message.aliyun.AliMQPoster;
import brivitix.message.disruptor.DisruptorListener;
import brivitix.message.disruptor.DisruptorPoster;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

/**
 * ActiveMQ is Boot's embedded broker; Aliyun MQ needs its stand-in on 127.0.0.1 (stubs/start.sh).
 */
@SpringBootTest(classes = MessageTest.Application.class)
class MessageTest {
    @Autowired
    private Application application;

    @Test
    void disruptorListenersOfTheDestinationGetEveryMessage() throws Exception {
        // Both listeners on "orders" must get both messages, in order, while the listener on
        // "stock" must get none.
        application.ordersProvider.post("first");
        application.ordersProvider.post("second");
        for (BlockingQueue<String> received : List.of(application.ordersListener.received,
                application.ordersAuditor.received)) {
            assertEquals(List.of("first", "second"), take(received, 2, 5));
        }
        // isEmpty is checked once with no wait, so it only catches a message that was already
        // delivered to "stock".
        assertTrue(application.stockListener.received.isEmpty());
    }

    @Test
    void activeMQQueueAndTopicReachTheirListeners() throws Exception {
        application.queueProvider.post("to the queue");
        // A queue keeps the message until a consumer takes it, so a single post is enough here.
        assertEquals(List.of("to the queue"), take(application.queueListener.received, 1, 10));

        // a topic keeps nothing for a subscriber that is not yet connected: post until it is
        String news = null;
        // At most 20 posts, each followed by a 500 ms wait, about 10 seconds in all. The listener
        // may end up with several copies, but only the first one is checked.
        for (int i = 0; news == null && i < 20; i++) {
            application.topicProvider.post("news");
            news = application.topicListener.received.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals("news", news);
    }

    @Test
    void aliMQListenerGetsWhatIsPosted() throws Exception {
        application.aliProvider.post("one");
        application.aliProvider.post("two");
        // The two messages are sorted before comparing because they may arrive in either order;
        // each poll may wait up to 60 seconds.
        assertEquals(List.of("one", "two"), take(application.aliListener.received, 2, 60).stream().sorted().toList());
    }

    /**
     * Polls count times, each waiting up to the given seconds; a timeout adds null, which then
     * fails the list comparison.
     */
    private static List<String> take(BlockingQueue<String> queue, int count, int seconds) throws Exception {
        List<String> messages = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            messages.add(queue.poll(seconds, TimeUnit.SECONDS));
        }
        return messages;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableMQ
    @Import({ OrdersProvider.class, OrdersListener.class, OrdersAuditor.class, StockListener.class,
            QueueProvider.class, QueueListener.class, TopicProvider.class, TopicListener.class,
            AliProvider.class, AliListener.class })
    static class Application {
        @Autowired
        OrdersProvider ordersProvider;
        @Autowired
        OrdersListener ordersListener;
        @Autowired
        OrdersAuditor ordersAuditor;
        @Autowired
        StockListener stockListener;
        @Autowired
        QueueProvider queueProvider;
        @Autowired
        QueueListener queueListener;
        @Autowired
        TopicProvider topicProvider;
        @Autowired
        TopicListener topicListener;
        @Autowired
        AliProvider aliProvider;
        @Autowired
        AliListener aliListener;
    }

    /**
     * The annotation alone sets the transport and the destination; the body is empty, so post
     * comes from BaseMessageProvider.
     */
    @DisruptorPoster(destination = "orders")
    static class OrdersProvider extends BaseMessageProvider {
    }

    static class OrdersListener extends BaseMessageListener {
        /**
         * A thread-safe queue, because onMessage can run on a delivery thread while the test polls
         * from its own thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        @DisruptorListener(destination = "orders")
        public void onMessage(String message) {
            received.add(message);
        }
    }

    /**
     * A second listener on the same destination shows that each listener gets every message,
     * rather than a share of them.
     */
    static class OrdersAuditor extends BaseMessageListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        @DisruptorListener(destination = "orders")
        public void onMessage(String message) {
            received.add(message);
        }
    }

    /**
     * Listens on a different destination, so its queue must stay empty.
     */
    static class StockListener extends BaseMessageListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        @DisruptorListener(destination = "stock")
        public void onMessage(String message) {
            received.add(message);
        }
    }

    @ActiveMQPoster(destination = "brivitix.queue")
    static class QueueProvider extends BaseMessageProvider {
    }

    static class QueueListener extends BaseMessageListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        @ActiveMQListener(destination = "brivitix.queue")
        public void onMessage(String message) {
            received.add(message);
        }
    }

    /**
     * topic = true posts to a topic, which delivers only to subscribers connected at that moment.
     */
    @ActiveMQPoster(destination = "brivitix.topic", topic = true)
    static class TopicProvider extends BaseMessageProvider {
    }

    static class TopicListener extends BaseMessageListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        @ActiveMQListener(destination = "brivitix.topic", containerFactory = "topicContainerFactory")
        public void onMessage(String message) {
            received.add(message);
        }
    }

    @AliMQPoster(destination = "brivitix_ali")
    static class AliProvider extends BaseMessageProvider {
    }

    static class AliListener extends BaseMessageListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        @AliMQListener(destination = "brivitix_ali")
        public void onMessage(String message) {
            received.add(message);
        }
    }
}

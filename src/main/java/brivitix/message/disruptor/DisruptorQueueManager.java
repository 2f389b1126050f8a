/*
 * Keeps the listeners of each destination in static maps. runAllQueue turns each destination into
 * a started Disruptor, and publish copies a message into that destination's ring buffer. Listeners
 * must be added before runAllQueue runs for their destination.
 */
package brivitix.message.disruptor;

import brivitix.message.BaseMessageListener;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 进程内的消息队列, 每个 destination 一个 Disruptor, 其每个监听者都收到每条消息.
 */
public class DisruptorQueueManager {
    private static final Log log = LogFactory.getLog(DisruptorQueueManager.class);
    /**
     * Ring slots per destination; Disruptor requires a power of two.
     */
    private static final int BUFFER_SIZE = 1024;
    private static final Map<String, List<BaseMessageListener>> listeners = new ConcurrentHashMap<>();
    private static final Map<String, Disruptor<MessageEvent>> queues = new ConcurrentHashMap<>();

    /**
     * Preallocated slot object; publish overwrites its message in place.
     */
    private static class MessageEvent {
        private String message;
    }

    public static void addListener(BaseMessageListener listener, String destination) {
        listeners.computeIfAbsent(destination, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * 启动尚未运行的队列.
     */
    public static synchronized void runAllQueue() {
        // computeIfAbsent leaves running queues alone, so a listener added later to a started
        // destination receives nothing.
        listeners.forEach((destination, destinationListeners) -> queues.computeIfAbsent(destination, key -> {
            Disruptor<MessageEvent> disruptor =
                    new Disruptor<>(MessageEvent::new, BUFFER_SIZE, DaemonThreadFactory.INSTANCE);
            // Each handleEventsWith call adds an independent consumer on its own thread, so every
            // listener sees every message.
            destinationListeners.forEach(listener -> disruptor.handleEventsWith(
                    (EventHandler<MessageEvent>) (event, sequence, endOfBatch) -> listener.onMessage(event.message)));
            disruptor.start();
            return disruptor;
        }));
    }

    public static void publish(String destination, String message) {
        Disruptor<MessageEvent> disruptor = queues.get(destination);
        if (disruptor == null) {
            // This also covers a destination whose listeners were added before runAllQueue was
            // called.
            log.warn(String.format("No listener on '%s', message dropped: %s", destination, message));
            return;
        }
        disruptor.getRingBuffer().publishEvent((event, sequence, text) -> event.message = text, message);
    }
}

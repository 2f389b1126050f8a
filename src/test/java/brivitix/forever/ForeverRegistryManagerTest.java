/*
 * Exercises ForeverRegistryManager against a live etcd: registering, unregistering and finding
 * providers, keeping them alive while the application runs, notifying subscribers, ending watch
 * threads on destroy, and recovering after a failed reload. A single find(...).next() yields one
 * provider, so providers are collected by sampling it many times. The tests share one
 * Spring-managed manager and the static life-cycle flag. They also sleep for fixed periods tied to
 * heartbeat and cache times, so they are slow and depend on timing.
 */
package brivitix.forever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import brivitix.boot.BaseApplication;
import brivitix.boot.annotation.EnableForever;
import brivitix.core.util.LifeCycleUtil;
import brivitix.forever.middleware.etcd.EtcdClient;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Needs etcd on 127.0.0.1:2379 (stubs/start.sh).
 */
@SpringBootTest(classes = ForeverRegistryManagerTest.Application.class)
class ForeverRegistryManagerTest {
    @Autowired
    private ForeverRegistryManager foreverRegistryManager;

    @Test
    void findKnowsEveryRegisteredProviderAndUnregisterRemovesOne() throws Exception {
        LifeCycleUtil.applicationStart(); // the heartbeat test may have stopped it
        foreverRegistryManager.register("127.0.0.1", 7001, "both");
        foreverRegistryManager.register("127.0.0.1", 7002, "both");
        assertEquals(Set.of("127.0.0.1:7001", "127.0.0.1:7002"), providersFound("both"));

        foreverRegistryManager.register("127.0.0.1", 7001, "one");
        foreverRegistryManager.register("127.0.0.1", 7002, "one");
        // Only 7001 is removed from "one" and 7002 must remain; the wait that follows means a
        // registration revived by a heartbeat would be caught.
        foreverRegistryManager.unregister("127.0.0.1", 7001, "one");
        Thread.sleep(3000); // longer than a heartbeat
        assertEquals(Set.of("127.0.0.1:7002"), providersFound("one"));
    }

    @Test
    void providerLivesWhileTheApplicationRuns() throws Exception {
        foreverRegistryManager.register("127.0.0.1", 7003, "beat");
        // This waits well past one heartbeat, so the provider is still found only if its
        // registration is kept alive while the application runs.
        Thread.sleep(6000);
        assertEquals(Set.of("127.0.0.1:7003"), providersFound("beat"));

        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        // The subscription is made before the flag is cleared, so the expire event cannot be
        // missed.
        foreverRegistryManager.subscribe("beat", result -> actions.add(result.action));
        // Clearing the static flag is expected to stop the heartbeat, so etcd lets the key lapse
        // and the subscriber sees the action "expire".
        LifeCycleUtil.applicationStop();
        String action;
        // Other actions are skipped until "expire" arrives or 10 seconds pass with no event; a
        // timeout leaves action null, which fails the assertion.
        do {
            action = actions.poll(10, TimeUnit.SECONDS);
        } while (action != null && !action.equals("expire"));
        assertEquals("expire", action);
    }

    @Test
    void subscriberHearsOfEachNewProviderThoughACallbackFails() throws Exception {
        BlockingQueue<String> providers = new LinkedBlockingQueue<>();
        // The first callback always throws, yet the second must still receive every event, so one
        // failing subscriber does not stop delivery to the others.
        foreverRegistryManager.subscribe("watched", result -> {
            throw new IllegalStateException("a failing callback");
        });
        foreverRegistryManager.subscribe("watched", result -> {
            // Directory nodes hold no provider, so only leaf values, which are host:port strings,
            // are collected.
            if (!result.node.dir) {
                providers.add(result.node.value);
            }
        });
        foreverRegistryManager.register("127.0.0.1", 7004, "watched");
        foreverRegistryManager.register("127.0.0.1", 7005, "watched");
        Set<String> heard = new HashSet<>();
        String provider;
        // The loop ends once both providers are heard, or when a 10-second poll returns nothing.
        while (heard.size() < 2 && (provider = providers.poll(10, TimeUnit.SECONDS)) != null) {
            heard.add(provider);
        }
        assertEquals(Set.of("127.0.0.1:7004", "127.0.0.1:7005"), heard);
    }

    @Test
    void destroyEndsTheWatch() throws Exception {
        // A second manager is built by hand outside Spring, so destroying it leaves the shared
        // bean's watch running. Its location is set before afterPropertiesSet, the order in which
        // Spring would call them.
        ForeverRegistryManager manager = new ForeverRegistryManager();
        manager.setEtcdLocation(foreverRegistryManager.getEtcdLocation());
        manager.afterPropertiesSet();
        manager.subscribe("ended", result -> {
        });
        // The pauses let the watch thread start, and later stop, before the threads are counted.
        Thread.sleep(500);
        long watching = watchingThreads();
        manager.destroy();
        Thread.sleep(500);
        // Exactly one thread running ForeverSubscriber code, the one belonging to this manager,
        // must be gone.
        assertEquals(watching - 1, watchingThreads());
    }

    @Test
    void findReloadsAgainAfterAFailedReload() throws Exception {
        foreverRegistryManager.register("127.0.0.1", 7006, "reloaded");
        // This fills what find keeps for "reloaded" with one valid provider.
        foreverRegistryManager.find("reloaded");
        EtcdClient etcd = new EtcdClient(URI.create(foreverRegistryManager.getEtcdLocation()));
        // A node whose value is not host:port makes the next reload of "reloaded" fail.
        etcd.set("/service_discovery/reloaded/broken", "no port", 60);
        Thread.sleep(10000); // how long a found service is kept
        // Once what find kept has aged out, the reload meets the broken node and find throws.
        assertThrows(ForeverException.class, () -> foreverRegistryManager.find("reloaded"));
        etcd.delete("/service_discovery/reloaded/broken");
        etcd.close();
        // With the bad node deleted and a new provider added, find must reload again rather than
        // keep the failed state, and it must see both 7006 and 7007.
        foreverRegistryManager.register("127.0.0.1", 7007, "reloaded");
        assertEquals(Set.of("127.0.0.1:7006", "127.0.0.1:7007"), providersFound("reloaded"));
    }

    @Test
    void unknownServiceIsNotFound() {
        // find itself does not throw for an unknown service; the error comes only when next asks
        // for a provider.
        ServiceDescriptor descriptor = foreverRegistryManager.find("nobody");
        assertEquals("nobody not found in forever",
                assertThrows(ForeverException.class, descriptor::next).getMessage());
    }

    private Set<String> providersFound(String service) {
        Set<String> found = new HashSet<>();
        // next is called 100 times and each distinct name is kept, so the set holds every provider
        // that next handed out.
        for (int i = 0; i < 100; i++) {
            found.add(foreverRegistryManager.find(service).next().getName());
        }
        return found;
    }

    private long watchingThreads() {
        // Counts the live threads that have a ForeverSubscriber frame anywhere on their stack. The
        // count includes the shared manager's threads, so the destroy test compares two counts
        // rather than expecting a fixed number.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack)
                        .anyMatch(frame -> frame.getClassName().equals(ForeverSubscriber.class.getName())))
                .count();
    }

    @SpringBootConfiguration
    @EnableForever
    static class Application extends BaseApplication {
        @Override
        public void run(String... args) {
        }
    }
}

package brivitix.forever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import brivitix.boot.BaseApplication;
import brivitix.boot.annotation.EnableForever;
import brivitix.core.util.LifeCycleUtil;
import brivitix.forever.middleware.etcd.EtcdResult;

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
        foreverRegistryManager.unregister("127.0.0.1", 7001, "one");
        Thread.sleep(3000); // longer than a heartbeat
        assertEquals(Set.of("127.0.0.1:7002"), providersFound("one"));
    }

    @Test
    void providerLivesWhileTheApplicationRuns() throws Exception {
        foreverRegistryManager.register("127.0.0.1", 7003, "beat");
        Thread.sleep(6000);
        assertEquals(Set.of("127.0.0.1:7003"), providersFound("beat"));

        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        foreverRegistryManager.subscribe("beat", result -> actions.add(result.action));
        LifeCycleUtil.applicationStop();
        String action;
        do {
            action = actions.poll(10, TimeUnit.SECONDS);
        } while (action != null && !action.equals("expire"));
        assertEquals("expire", action);
    }

    @Test
    void subscriberHearsOfANewProvider() throws Exception {
        BlockingQueue<EtcdResult> changes = new LinkedBlockingQueue<>();
        foreverRegistryManager.subscribe("watched", changes::add);
        foreverRegistryManager.register("127.0.0.1", 7004, "watched");
        EtcdResult change;
        do {
            change = changes.poll(10, TimeUnit.SECONDS);
        } while (change != null && change.node.dir);
        assertEquals("127.0.0.1:7004", change.node.value);
    }

    @Test
    void unknownServiceIsNotFound() {
        ServiceDescriptor descriptor = foreverRegistryManager.find("nobody");
        assertEquals("nobody not found in forever",
                assertThrows(ForeverException.class, descriptor::next).getMessage());
    }

    private Set<String> providersFound(String service) {
        Set<String> found = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            found.add(foreverRegistryManager.find(service).next().getName());
        }
        return found;
    }

    @SpringBootConfiguration
    @EnableForever
    static class Application extends BaseApplication {
        @Override
        public void run(String... args) {
        }
    }
}

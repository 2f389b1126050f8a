/*
 * Starts a server and a client Spring application in one JVM, neither with a web server, once for
 * the whole class. It then checks two things about proxies fetched from the client: that a call
 * through the GreetingService proxy reaches the server's greeting bean, and that a call through a
 * proxy with no provider fails with a not-found message. Both contexts are static and shared by
 * every test, so a test must not close or alter them.
 */
package brivitix.boot.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import brivitix.boot.ClusterApplication;
import brivitix.boot.SimpleApplication;
import brivitix.boot.annotation.EnableRMIClient;
import brivitix.boot.annotation.EnableRMIServer;
import brivitix.boot.rmi.greeting.GreetingService;
import brivitix.boot.rmi.greeting.GreetingServiceImpl;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * A server and a client application in one JVM. Needs etcd on 127.0.0.1:2379 (stubs/start.sh).
 */
class ClusterRmiTest {
    private static ConfigurableApplicationContext server;
    private static ConfigurableApplicationContext client;

    @BeforeAll
    static void start() {
        // The server context is built and run to completion before the client context starts, and
        // stop closes them in the reverse order.
        server = new SpringApplicationBuilder(Server.class).web(WebApplicationType.NONE).run();
        client = new SpringApplicationBuilder(Client.class).web(WebApplicationType.NONE).run();
    }

    @AfterAll
    static void stop() {
        // The client is closed before the server, mirroring the start order.
        client.close();
        server.close();
    }

    @Test
    void callReachesTheRegisteredServer() {
        assertEquals("Hello, Ada", client.getBean(GreetingService.class).greet("Ada"));
    }

    @Test
    void callWithoutProviderFails() {
        // Callable gets a client proxy in initClients, but the only bean the server imports is
        // GreetingServiceImpl, so a call has no registered provider to reach.
        Callable<?> unregistered = client.getBean(Callable.class);
        // The message is the interface's full class name followed by "not found in forever", the
        // same form ForeverRegistryManagerTest expects from an unknown service.
        assertEquals("java.util.concurrent.Callable not found in forever",
                assertThrows(RuntimeException.class, unregistered::call).getMessage());
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableRMIServer
    @Import(GreetingServiceImpl.class)
    static class Server extends SimpleApplication {
        @Override
        public void run(String... args) {
        }
    }

    @SpringBootConfiguration
    @EnableRMIClient
    static class Client extends ClusterApplication {
        @Override
        protected void initClients() {
            // Each call prepares a client proxy for one interface; the tests later fetch these
            // proxies with getBean by type.
            initClusterRmiProxyFactoryBean(GreetingService.class);
            initClusterRmiProxyFactoryBean(Callable.class);
        }

        @Override
        public void run(String... args) {
        }
    }
}

/*
 * Command-line client: initClients passes the GreetingService interface to
 * initClusterRmiProxyFactoryBean, run looks up the resulting bean and prints one greeting per
 * argument, and main closes the context once run has finished.
 */
package example.client;

import brivitix.boot.ClusterApplication;
import brivitix.boot.annotation.EnableRMIClient;
import example.greeting.GreetingService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Greets each of its arguments through a GreetingService found in etcd.
 */
@SpringBootApplication
@EnableRMIClient
public class GreetingClient extends ClusterApplication {
    public static void main(String[] args) {
        // close() shuts the context down as soon as SpringApplication.run returns, so the client
        // exits instead of staying up.
        SpringApplication.run(GreetingClient.class, args).close();
    }

    @Override
    protected void initClients() {
        initClusterRmiProxyFactoryBean(GreetingService.class);
    }

    @Override
    public void run(String... args) {
        GreetingService greetingService = applicationContext.getBean(GreetingService.class);
        for (String name : args) {
            System.out.println(greetingService.greet(name));
        }
    }
}

package example.greeting;

import brivitix.boot.SimpleApplication;
import brivitix.boot.annotation.EnableRMIServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Exports GreetingServiceImpl over RMI and registers it in etcd; runs until stopped.
 */
@SpringBootApplication
@EnableRMIServer
public class GreetingServer extends SimpleApplication {
    public static void main(String[] args) {
        SpringApplication.run(GreetingServer.class, args);
    }

    @Override
    public void run(String... args) {
        log.info("Greeting server ready");
    }
}

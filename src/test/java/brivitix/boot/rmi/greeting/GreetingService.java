/*
 * Remote interface that the cluster RMI test calls through a client proxy.
 */
package brivitix.boot.rmi.greeting;

public interface GreetingService {
    String greet(String name);
}

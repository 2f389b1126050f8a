/*
 * Server-side greeting that prefixes the name, so "Ada" gives "Hello, Ada".
 */
package brivitix.boot.rmi.greeting;

public class GreetingServiceImpl implements GreetingService {
    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }
}

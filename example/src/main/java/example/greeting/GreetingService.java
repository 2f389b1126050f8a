/*
 * Remote contract with one call that turns a name into a greeting.
 */
package example.greeting;

public interface GreetingService {
    String greet(String name);
}

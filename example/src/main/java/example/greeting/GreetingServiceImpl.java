/*
 * Spring service whose greet wraps the name; for example, "World" gives "Hello, World!".
 */
package example.greeting;

import org.springframework.stereotype.Service;

@Service
public class GreetingServiceImpl implements GreetingService {
    @Override
    public String greet(String name) {
        return "Hello, " + name + "!";
    }
}

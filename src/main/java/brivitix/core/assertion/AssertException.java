/*
 * Unchecked exception carrying only a message, for failed assertions.
 */
package brivitix.core.assertion;

public class AssertException extends RuntimeException {
    public AssertException(String message) {
        super(message);
    }
}

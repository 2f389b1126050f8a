/*
 * Unchecked error that RetryableTask throws, keeping the last failure as its cause.
 */
package brivitix.core.retry;

public class RetryException extends RuntimeException {
    public RetryException(String message, Exception e) {
        super(message, e);
    }
}

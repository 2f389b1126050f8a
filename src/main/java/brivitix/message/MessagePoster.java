/*
 * Single-method sink for text messages, which lets PosterFactory return lambdas.
 */
package brivitix.message;

public interface MessagePoster {
    void post(String message);
}

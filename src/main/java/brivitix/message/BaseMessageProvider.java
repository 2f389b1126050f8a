/*
 * Sends messages through the MessagePoster given by setPoster, which must be set before post is
 * called.
 */
package brivitix.message;

/**
 * 消息提供者基类, 在子类上标记带 @Poster 的注解.
 */
public abstract class BaseMessageProvider {
    private MessagePoster poster;

    public void setPoster(MessagePoster poster) {
        this.poster = poster;
    }

    public void post(String message) {
        poster.post(message);
    }
}

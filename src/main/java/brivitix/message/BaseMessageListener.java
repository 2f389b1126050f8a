package brivitix.message;

/**
 * 消息监听者基类, 在 onMessage 上标记监听的注解.
 */
public abstract class BaseMessageListener {
    public abstract void onMessage(String message);
}

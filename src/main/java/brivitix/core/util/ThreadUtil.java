/*
 * Thread helpers: daemonRun starts a thread that won't keep the JVM alive, and sleep swallows the
 * interruption instead of throwing.
 */
package brivitix.core.util;

public class ThreadUtil {
    /**
     * 在守护线程中运行.
     */
    public static void daemonRun(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 休眠, 被中断时保留中断标记.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

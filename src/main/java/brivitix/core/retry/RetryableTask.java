/*
 * Wraps a Callable and runs it again after each failure, sleeping a fixed interval between
 * attempts, until it returns a value or the attempt budget runs out. A budget of zero means it
 * retries without limit. Interruption and cancellation are rethrown at once without a retry. Every
 * other exception is logged before the next attempt.
 */
package brivitix.core.retry;

import brivitix.core.util.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public class RetryableTask<T> implements Callable<T> {
    public static final int DEFAULT_NUMBER_OF_RETRIES = 5;
    public static final long DEFAULT_WAIT_TIME = 100L;
    private Callable<T> task;
    private int numberOfRetries;
    private int numberOfRetriesLeft;
    private long waitTime;

    public RetryableTask(Callable<T> task) {
        this(task, DEFAULT_NUMBER_OF_RETRIES, DEFAULT_WAIT_TIME);
    }

    public RetryableTask(Callable<T> task, int numberOfRetries, long waitTime) {
        this.task = task;
        this.numberOfRetries = numberOfRetries;
        this.numberOfRetriesLeft = numberOfRetries;
        this.waitTime = waitTime;
    }

    @Override
    public T call() throws Exception {
        // Resets the counter so the same instance can be called again with its full budget.
        numberOfRetriesLeft = numberOfRetries;
        while (true) {
            try {
                return task.call();
            } catch (InterruptedException | CancellationException e) {
                throw e;
            } catch (Exception e) {
                LogUtil.error(e);
                if (numberOfRetries != 0) {
                    numberOfRetriesLeft--;
                    // With the default of 5 the counter goes 4, 3, 2, 1, 0, so the task runs five
                    // times in all and the fifth failure throws with no further sleep.
                    if (numberOfRetriesLeft == 0) {
                        throw new RetryException(numberOfRetries
                                + " attempts to retry failed at " + waitTime
                                + "ms interval", e);
                    }
                }
                // Wait a while for the next try.
                Thread.sleep(waitTime);
            }
        }
    }
}

/*
 * Watches one service directory in etcd on its own single thread and passes each change to every
 * registered RegistryChangeCallback. The watch loop starts in the constructor at the given index.
 * subscribe adds callbacks under the write lock while notification holds the read lock, and
 * shutdown interrupts the thread to end the loop.
 */
package brivitix.forever;

import brivitix.core.retry.RetryableTask;
import brivitix.core.util.LogUtil;
import brivitix.core.util.ThreadUtil;
import brivitix.forever.middleware.etcd.EtcdClient;
import brivitix.forever.middleware.etcd.EtcdResult;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ForeverSubscriber {
    private EtcdClient client;
    private String svcPath;
    private ReadWriteLock lock;
    private List<RegistryChangeCallback> subscribers;
    private ExecutorService executor;
    /**
     * One-element array holding the etcd index that the next watch starts from.
     */
    private final long[] nextVersion;

    public ForeverSubscriber(EtcdClient client, String svcPath,long nextVersion) {
        this.client = client;
        this.svcPath = svcPath;
        this.nextVersion = new long[1];
        this.nextVersion[0] = nextVersion;
        lock = new ReentrantReadWriteLock();
        subscribers = new ArrayList<>();
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            while (true) {
                try {
                    ListenableFuture<EtcdResult> watch = client.watch(svcPath, this.nextVersion[0], true);
                    EtcdResult result = watch.get();
                    // Moving one past the event's modification index makes the next watch wait for
                    // a newer change, so the same event is not delivered twice.
                    this.nextVersion[0] = result.node.modifiedIndex + 1;
                    // Hold the read lock only while notifying, so subscribe() is not blocked by the watch
                    lock.readLock().lock();
                    try {
                        subscribers.forEach(subscriber -> {
                            try {
                                subscriber.call(result);
                            } catch (RuntimeException e) {
                                // A failing callback is logged, and the remaining callbacks still
                                // run.
                                LogUtil.error(e);
                            }
                        });
                    } finally {
                        lock.readLock().unlock();
                    }
                } catch (InterruptedException e) {
                    // shutdownNow interrupts the thread blocked in get, and returning here ends
                    // the loop.
                    return;
                } catch (ExecutionException e) {
                    // After a failed watch the loop waits 100 ms and watches again from the same
                    // index.
                    ThreadUtil.sleep(RetryableTask.DEFAULT_WAIT_TIME);
                    continue;
                }
            }
        });
    }

    public void subscribe(RegistryChangeCallback callback) {
        lock.writeLock().lock();
        try {
            subscribers.add(callback);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}

/*
 * Subclasses supply newInstance, which is called lazily, once per thread, on that thread's first
 * get.
 */
package brivitix.core.util;

/**
 * 每个线程持有一个实例.
 */
public abstract class ThreadLocalUtilHolder<T> {
    private final ThreadLocal<T> threadLocal = ThreadLocal.withInitial(this::newInstance);

    public T get() {
        return threadLocal.get();
    }

    protected abstract T newInstance();
}

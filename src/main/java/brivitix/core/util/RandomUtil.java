/*
 * Gives each thread its own Random, created on that thread's first getRandom; the holder instance
 * is built on first use.
 */
package brivitix.core.util;

import java.util.Random;

public class RandomUtil extends ThreadLocalUtilHolder<Random> {
    // 基于Initialization-on-demand holder idiom的单例模式
    private static class RandomUtilSingletonHolder {
        static RandomUtil instance = new RandomUtil();
    }

    public static Random getRandom() {
        return RandomUtilSingletonHolder.instance.get();
    }

    @Override
    protected Random newInstance() {
        return new Random();
    }
}

/*
 * Hands out Gson objects through the holder's get on one shared GsonUtil, and newInstance builds
 * each fresh Gson the holder asks for.
 */
package brivitix.core.util;

import com.google.gson.Gson;

public class GsonUtil extends ThreadLocalUtilHolder<Gson> {
    // 基于Initialization-on-demand holder idiom的单例模式
    private static class GsonUtilSingletonHolder {
        static GsonUtil instance = new GsonUtil();
    }

    public static Gson getGson() {
        return GsonUtilSingletonHolder.instance.get();
    }

    @Override
    protected Gson newInstance() {
        return new Gson();
    }
}

/*
 * Process-wide running flag, false until applicationStart; it is volatile so a change made on one
 * thread is seen by the others.
 */
package brivitix.core.util;

/**
 * 应用的运行状态.
 */
public class LifeCycleUtil {
    private static volatile boolean applicationRun = false;

    public static void applicationStart() {
        applicationRun = true;
    }

    public static void applicationStop() {
        applicationRun = false;
    }

    public static boolean isApplicationRun() {
        return applicationRun;
    }
}

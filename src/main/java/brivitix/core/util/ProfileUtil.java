/*
 * Reports whether the "production" profile is active. It reads the active profiles from the given
 * context on the first call only and caches the answer under double-checked locking.
 */
package brivitix.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class ProfileUtil {
    private static volatile boolean isProduction;

    /**
     * 表明是否已读取过当前激活的 profile.
     */
    private static volatile boolean initialized = false;

    /**
     * Once the answer is cached, any later context argument is ignored. The profile name must
     * match exactly, including case.
     */
    public static boolean isProduction(ApplicationContext context) {
        // Fast path unsynchronized
        if (!initialized) {
            // Slow path synchronized
            synchronized (ProfileUtil.class) {
                if (!initialized) {
                    isProduction = false;
                    ConfigurableEnvironment env = context.getBean(ConfigurableEnvironment.class);
                    String[] profiles = env.getActiveProfiles();
                    for (String profile : profiles) {
                        if (profile.equals("production")) {
                            isProduction = true;
                        }
                    }
                    // Set last, so a thread that sees initialized as true through the volatile
                    // read also sees the final isProduction.
                    initialized = true;
                }
            }
        }

        return isProduction;
    }
}

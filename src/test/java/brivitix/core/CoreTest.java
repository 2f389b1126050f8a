/*
 * Checks the core static utilities against fixed expected values and behaviours: salted passwords,
 * digests, time conversion, retries and per-thread holders. Most tests call the utilities
 * directly. The last two build Spring contexts, one bare and one through SpringApplicationBuilder,
 * to test the profile check and the static life-cycle flag.
 */
package brivitix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brivitix.boot.BaseApplication;
import brivitix.core.retry.RetryException;
import brivitix.core.retry.RetryableTask;
import brivitix.core.util.EncryptionUtil;
import brivitix.core.util.GsonUtil;
import brivitix.core.util.LifeCycleUtil;
import brivitix.core.util.ProfileUtil;
import brivitix.core.util.RandomUtil;
import brivitix.core.util.SecurityUtils;
import brivitix.core.util.TimeUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CoreTest {

    @Test
    void saltedPasswordMatchesOnlyTheRightPassword() {
        String salted = EncryptionUtil.getSaltedPassword("salt", "secret");
        // The value is fixed, so any change to how the salt and the password are combined or
        // hashed fails this line first.
        assertEquals("f84fa2149dbb62ed4e0cf1f550d2949b33a6513d3a7707e08502511c79ccb0ee", salted);
        assertTrue(EncryptionUtil.equalsPassword("salt", "secret", salted));
        assertFalse(EncryptionUtil.equalsPassword("salt", "wrong", salted));
    }

    @Test
    void digestsAndSignatureMatchKnownValues() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.EncryptMD5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SecurityUtils.EncryptSHA256("abc"));
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                SecurityUtils.sign("The quick brown fox jumps over the lazy dog", "key"));
    }

    @Test
    void timeRoundTripsAndFormats() {
        // February 29 of a leap year, with seconds set, so the round trip shows that both the date
        // and the seconds survive conversion to a long and back.
        LocalDateTime time = LocalDateTime.of(2024, 2, 29, 13, 45, 30);
        long millis = TimeUtil.getLongFromLocalDateTime(time);
        assertEquals(time, TimeUtil.getLocalDateTimeFromLong(millis));
        // The formatted text equals the wall-clock fields given, so longToString must work in the
        // same zone that getLongFromLocalDateTime used.
        assertEquals("2024-02-29 13:45:30", TimeUtil.longToString(millis, "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void retryableTaskRetriesUntilSuccessOrItsNumberOfTries() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // The task fails on tries 1 and 2 and succeeds on try 3, within the limit of 5, so the
        // result is "done" and the counter ends at 3.
        assertEquals("done", new RetryableTask<>(() -> {
            if (tries.incrementAndGet() < 3) {
                throw new IllegalStateException("not yet");
            }
            return "done";
        }, 5, 1).call());
        assertEquals(3, tries.get());

        AtomicInteger failures = new AtomicInteger();
        // This task always throws, so with 3 tries the call ends in RetryException after exactly 3
        // attempts.
        RetryableTask<Object> failing = new RetryableTask<>(() -> {
            failures.incrementAndGet();
            throw new IllegalStateException("never");
        }, 3, 1);
        assertThrows(RetryException.class, failing::call);
        assertEquals(3, failures.get());
        // called again, the same task has all its tries once more, and no more
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RetryException.class, failing::call));
        assertEquals(6, failures.get());
    }

    @Test
    void gsonAndRandomAreOnePerThread() throws Exception {
        // Each supplier must return the same object twice on this thread, and a different object
        // when supplyAsync calls it on a common-pool thread.
        for (Supplier<Object> holder : new Supplier[] { GsonUtil::getGson, RandomUtil::getRandom }) {
            assertSame(holder.get(), holder.get());
            assertNotSame(holder.get(), CompletableFuture.supplyAsync(holder).get());
        }
    }

    @Test
    void productionProfileIsProduction() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The profile is set before refresh, so the environment already holds it when the
            // context starts.
            context.getEnvironment().setActiveProfiles("production");
            context.refresh();
            assertTrue(ProfileUtil.isProduction(context));
        }
    }

    @Test
    void applicationStartSetsLifeCycleAndDestroyClearsIt() {
        // Running the application is expected to set the static flag, and closing the context to
        // clear it. The flag is global, which is why ForeverRegistryManagerTest sets it again
        // before relying on it.
        ConfigurableApplicationContext context =
                new SpringApplicationBuilder(LifeCycleApplication.class).web(WebApplicationType.NONE).run();
        assertTrue(LifeCycleUtil.isApplicationRun());
        context.close();
        assertFalse(LifeCycleUtil.isApplicationRun());
    }

    @SpringBootConfiguration
    static class LifeCycleApplication extends BaseApplication {
        @Override
        public void run(String... args) {
        }
    }
}

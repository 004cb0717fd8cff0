/*
 * A small Spring context is started with AOP, Redisson and RateReduce auto-configuration, so the
 * @RateReduce method of the Worker bean runs through a proxy. The test checks that while one call
 * holds the Redis lock for an id, a second call for that id returns without running its body, and
 * a call for another id still runs. Latches order the calls: each call counts down its own started
 * latch, then blocks on the shared release latch until the test opens it.
 */
package io.taltenor.common.util.support;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.customer.util.ScheduledWorker;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.spring.starter.RedissonAutoConfigurationV2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** @RateReduce through the project's ScheduledWorker on the real Redis (application.yml). */
@SpringBootTest(classes = RateReduceTest.Config.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class RateReduceTest {

    @Configuration
    @Import(Worker.class)
    @ImportAutoConfiguration({ AopAutoConfiguration.class, RedissonAutoConfigurationV2.class,
            RateReduceAutoConfiguration.class })
    static class Config {
        // ScheduledWorker is built here on the RedissonClient that the Redisson auto-configuration
        // provides.
        @Bean
        ScheduledWorker scheduledWorker(RedissonClient redissonClient) {
            return new ScheduledWorker(redissonClient);
        }
    }

    static class Worker {
        // static: the test holds the proxy, whose own fields are not set
        static final Map<String, Integer> runs = new ConcurrentHashMap<>();
        /**
         * All held calls wait on this one latch. The wait is capped at 10 seconds, so a test that
         * fails before releasing still ends.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        /**
         * Both expressions embed the id, so calls with different ids take different locks. The
         * lease comes from test.lease and is 30 seconds when that property is unset.
         */
        @RateReduce(name = "'work ' + #id", lockName = "'rate-reduce-test-' + #id", durationString = "${test.lease:PT30S}")
        public void work(String id, CountDownLatch started) throws InterruptedException {
            // Counts the bodies that actually ran, per id. A skipped call leaves no entry.
            runs.merge(id, 1, Integer::sum);
            started.countDown();
            release.await(10, TimeUnit.SECONDS);
        }
    }

    @Autowired
    Worker worker;

    @Test
    void secondRunUnderTheSameLockIsSkippedOtherLocksRun() throws Exception {
        // Random ids keep lock names apart from any locks earlier runs left in Redis.
        String a = UUID.randomUUID().toString();
        String b = UUID.randomUUID().toString();
        CountDownLatch startedA = new CountDownLatch(1);
        CountDownLatch startedB = new CountDownLatch(1);
        Thread first = new Thread(() -> call(a, startedA));
        first.start();
        // Waits until the first call is inside its body, so its lock is certainly held before the
        // second call is made.
        assertThat(startedA.await(10, TimeUnit.SECONDS)).isTrue();

        // If this call were not skipped, it would block on release and raise the count for a to 2.
        worker.work(a, new CountDownLatch(1));        // lock of a is held: returns at once, skipped
        Thread other = new Thread(() -> call(b, startedB));
        other.start();
        assertThat(startedB.await(10, TimeUnit.SECONDS)).isTrue();

        // Opening the latch lets both held calls finish, so the joins below return.
        Worker.release.countDown();
        first.join();
        other.join();
        // A count of 1 for a shows the second call never ran. A count of 1 for b shows a separate
        // lock did not block it.
        assertThat(Worker.runs).isEqualTo(Map.of(a, 1, b, 1));
    }

    private void call(String id, CountDownLatch started) {
        try {
            worker.work(id, started);
        } catch (InterruptedException e) {
            // The lambda cannot throw a checked exception, so the interrupt flag is restored
            // instead.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Runs a task under a named Redisson distributed lock, so that across instances sharing the same
 * Redis, only the caller that acquires the lock runs the task for a given lock name. The Duration
 * overload converts to milliseconds and delegates to the millisecond overload. The return value
 * reports whether the task ran to completion, and elapsed time is logged whether or not the task
 * ran.
 */
package io.taltenor.customer.util;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.util.StopWatch;

@Slf4j
@AllArgsConstructor
public class ScheduledWorker {

    private RedissonClient redissonClient;

    public boolean execute(String executionName, String lockName, Duration lockTimeoutDuration, Runnable runnable) {
        return execute(executionName, lockName, lockTimeoutDuration.toMillis(), runnable);
    }

    public boolean execute(String executionName, String lockName, long lockTimeoutMillis, Runnable runnable) {
        log.trace("Locking and running worker {}", executionName);
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        boolean executed = false;
        RLock lock = redissonClient.getLock(lockName);
        try {
            // A wait time of 0 means no blocking: if another holder has the lock, the run is
            // skipped. The lease time makes Redisson release the lock after lockTimeoutMillis even
            // if it is never unlocked.
            boolean res = lock.tryLock(0, lockTimeoutMillis, TimeUnit.MILLISECONDS);
            if (res) {
                runnable.run();
                // Only set after the runnable returns normally, so an exception from the task
                // yields false.
                executed = true;
            } else {
                log.trace("Run blocked for worker {}, lock already taken", executionName);
            }
        } catch (InterruptedException e) {
            log.error("Error running worker {}", executionName, e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Error running worker {}", executionName, e);
        } finally {
            // The check avoids unlocking a lock this thread never acquired, or one whose lease
            // already expired while the task ran.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        stopWatch.stop();
        log.debug("Worker {} took {} ms", executionName, stopWatch.getTotalTimeMillis());
        return executed;
    }

}

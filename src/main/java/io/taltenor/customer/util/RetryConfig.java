/*
 * Counts down a fixed budget of attempts, sleeping waitTime milliseconds before each callback run.
 * State is mutable and kept per instance, so the same instance has to be reused across attempts.
 */
package io.taltenor.customer.util;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RetryConfig {

    int noOfAttempts;

    long waitTime;

    public RetryConfig(int noOfAttempts, long waitTime) {
        this.noOfAttempts = noOfAttempts;
        this.waitTime = waitTime;
    }

    /**
     * Runs the callback at most once per call; the loop belongs to the caller. For example, with
     * RetryConfig(2, 1000), two calls each wait one second and run the callback, and a third call
     * throws.
     */
    public void retry(Retry retryFunction) throws Exception {
        if (retry()) {
            pause();
            noOfAttempts--;
            log.info("Retry attempts remaining : {}", noOfAttempts);
            retryFunction.run();
        } else {
            throw new Exception("Max retry attempts exhausted");
        }
    }

    public boolean retry() {
        return noOfAttempts > 0;
    }

    public void pause() {
        try {
            Thread.sleep(waitTime);
        } catch (Exception e) {
            log.error("Thread sleep exception", e);
            // An interrupt ends the sleep early without an exception to the caller; the interrupt
            // flag is restored so later blocking calls still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

// Replacement of the maker's SQL library: the retry template for deadlocks.
package io.taltenor.common.util.jdbc;

import java.time.Duration;

import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.retry.support.RetryTemplate;

public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /**
     * Retries deadlocks and other lock failures (Spring's PessimisticLockingFailureException
     * family) up to maxAttempts times in all, with a fixed pause between attempts.
     */
    public static RetryTemplate sqlRetryTemplate(int maxAttempts, Duration backoff) {
        return RetryTemplate.builder()
                .maxAttempts(maxAttempts)
                .fixedBackoff(backoff)
                .retryOn(PessimisticLockingFailureException.class)
                .traversingCauses()
                .build();
    }
}

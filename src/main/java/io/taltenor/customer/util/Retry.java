/*
 * Callback run by RetryConfig.retry; returns a Boolean and may throw IOException.
 */
package io.taltenor.customer.util;

import java.io.IOException;

@FunctionalInterface
public interface Retry {
    Boolean run() throws IOException;
}

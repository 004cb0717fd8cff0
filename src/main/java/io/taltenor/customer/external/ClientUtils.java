/*
 * Runs a REST call that records its response in a shared Capture. The call is retried once after a
 * connection failure and once after a 401 or 403 answer. A second 401 or 403 becomes an
 * IllegalStateException.
 */
package io.taltenor.customer.external;

import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

import io.taltenor.common.util.RestServiceClient.Capture;

import java.util.function.Function;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.ResourceAccessException;

@Slf4j
@UtilityClass
public class ClientUtils {

    public static <T> T tryWithCapture(Function<Capture, T> restMethod) {
        final Capture capture = new Capture();
        T result;
        try {
            result = restMethod.apply(capture);
        } catch (ResourceAccessException exception) {
            log.warn("REST call failed with '{}'.  Retrying once", exception.getMessage());
            // A second ResourceAccessException is not caught and propagates to the caller.
            result = restMethod.apply(capture);
        }
        // The status check reads whatever the latest attempt left in capture, so it also applies
        // after a retried connection failure.
        if (capture.getResponse() != null &&
                (UNAUTHORIZED.equals(capture.getResponse().getStatusCode())
                        || FORBIDDEN.equals(capture.getResponse().getStatusCode()))) {
            log.warn("REST call returned an UNAUTHORIZED or FORBIDDEN result.  Retrying once");
            result = restMethod.apply(capture);
            // Authorization is tried at most twice in all; the rejected second result is discarded
            // rather than returned.
            if (capture.getResponse() != null &&
                    (UNAUTHORIZED.equals(capture.getResponse().getStatusCode())
                            || FORBIDDEN.equals(capture.getResponse().getStatusCode()))) {
                throw new IllegalStateException("The remote service has rejected the request as unauthorized");
            }
        }
        return result;
    }
}

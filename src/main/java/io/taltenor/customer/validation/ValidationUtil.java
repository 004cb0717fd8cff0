/*
 * Reads the "id" URI template variable of the request bound to the current thread and parses it as
 * a UUID, returning empty when the variable is absent.
 */
package io.taltenor.customer.validation;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.experimental.UtilityClass;

import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.HandlerMapping;

@UtilityClass
public class ValidationUtil {
    private static final String ID = "id";

    public static Optional<UUID> getRequestResourceId() {
        @SuppressWarnings("unchecked")
        final Map<String, String> requestVariables = (Map<String, String>) RequestContextHolder.currentRequestAttributes().getAttribute(
            HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST
        );
        if (!CollectionUtils.isEmpty(requestVariables) && requestVariables.containsKey(ID)) {
            // UUID.fromString throws IllegalArgumentException for a malformed id instead of
            // returning empty.
            return Optional.of(UUID.fromString(requestVariables.get(ID)));
        }
        return Optional.empty();
    }
}

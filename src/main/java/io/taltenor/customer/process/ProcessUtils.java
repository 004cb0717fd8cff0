/*
 * Builds a JSON object of four string fields identifying a customer, resource and owner.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ProcessUtils {
    public static JsonNode getProcessMetadata(UUID customerId, String resourceType, UUID resourceId, UUID ownerIdentityId) {
        var objectMapper = new ObjectMapper();
        // Null UUIDs become empty strings because Map.of rejects null values; a null resourceType
        // still makes it throw NullPointerException, and the field order in the node is not fixed.
        return objectMapper.valueToTree(Map.of(
                "customerId", Optional.ofNullable(customerId).map(UUID::toString).orElse(""),
                "resourceType", resourceType,
                "resourceId", Optional.ofNullable(resourceId).map(UUID::toString).orElse(""),
                "ownerIdentityId", Optional.ofNullable(ownerIdentityId).map(UUID::toString).orElse("")
        ));
    }
}

/*
 * Request body for changing a customer's maximum network count, either on one assigned network
 * group or on all of them.
 */
package io.taltenor.customer.domain.entitlement;

import io.taltenor.customer.validation.ValidNetworkCount;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
@AllArgsConstructor
public class UpdateEntitlement {

    @NotNull
    @ValidNetworkCount
    @Schema(description = "Maximum number of networks. Use -1 for unlimited, or a positive number.", requiredMode = Schema.RequiredMode.REQUIRED)
    Integer maxNetworkCount;

    /**
     * A non-null id must be one of the customer's assigned groups, or the service rejects the
     * update.
     */
    @Schema(description = "Optional network group to target. If omitted, the change applies to all of the customer's network groups.", format = "uuid")
    UUID networkGroupId;

}

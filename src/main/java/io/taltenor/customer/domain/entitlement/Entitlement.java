/*
 * Immutable value, built with Lombok's builder and readable from JSON through it, that pairs a
 * customer with the maximum network count applied to one or more of its network groups.
 */
package io.taltenor.customer.domain.entitlement;

import io.taltenor.common.util.entity.relation.Relation;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class Entitlement {

    @Relation
    @Schema(description = "Id of the Customer this entitlement applies to", format = "uuid")
    UUID id;

    @Schema(description = "The network group(s) the entitlement was applied to")
    Set<UUID> networkGroupIds;

    /**
     * When read back from the service this is -1 for a group that has no limit record, and never
     * null.
     */
    @Schema(description = "Maximum number of networks. -1 means unlimited.")
    Integer maxNetworkCount;

}

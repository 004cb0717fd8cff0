package io.taltenor.customer.domain.unassignednetworkgroup;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.experimental.FieldNameConstants;

import org.springframework.lang.Nullable;

/**
 * A pre-created network group with its network, waiting in the pool until assignedTo is set.
 */
@lombok.Value
@FieldNameConstants(asEnum = true)
public class UnassignedNetworkGroup {
    @NotNull
    UUID id;

    @NotNull
    UUID networkId;

    @NotNull
    UUID networkGroupId;

    @NotNull
    UUID createdBy;

    @Nullable
    UUID assignedTo;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    @Nullable
    UUID deletedBy;

    @Nullable
    Instant deletedAt;

    public boolean isDeleted() {
        return deletedAt != null;
    }
}

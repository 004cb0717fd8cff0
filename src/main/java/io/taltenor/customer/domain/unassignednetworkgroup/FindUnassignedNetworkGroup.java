package io.taltenor.customer.domain.unassignednetworkgroup;

import com.google.common.collect.Range;

import io.taltenor.common.util.Find;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Query filter for the network group pool; UnassignedNetworkGroupRepository builds the clause. An
 * empty set means no filter, except deletedAts: empty means not deleted, otherwise the epoch
 * milliseconds stored in deletedAt.
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindUnassignedNetworkGroup implements Find<UnassignedNetworkGroup> {

    @Singular
    Set<UUID> ids;
    @Singular
    Set<UUID> networkIds;
    @Singular
    Set<UUID> networkGroupIds;
    @Singular
    Set<UUID> createdBys;
    @Singular
    Set<UUID> assignedTos;
    @Singular
    Set<Range<Instant>> createdAts;
    @Singular
    Set<Range<Instant>> updatedAts;
    @Singular
    Set<UUID> deletedBys;
    @Singular
    Set<Long> deletedAts;
}

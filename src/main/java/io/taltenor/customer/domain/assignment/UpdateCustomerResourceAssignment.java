package io.taltenor.customer.domain.assignment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Value;

/**
 * Changes to one assignment period. A null field is left unchanged. endAt is a supplier: a null
 * supplier leaves the end unchanged, a supplier giving null makes the period open-ended.
 */
@Value
@Builder
public class UpdateCustomerResourceAssignment {

    String notes;
    Instant startAt;
    Supplier<Instant> endAt;
    Boolean allowHistoricalOverride;

    /**
     * True when nothing would change, in which case the service skips the write.
     */
    boolean isEmpty() {
        return notes == null && startAt == null && endAt == null;
    }

    String toSysNote(CustomerResourceAssignment existing) {
        var changes = new ArrayList<String>();
        if (startAt != null) {
            changes.add("startAt from '%s' to '%s'".formatted(existing.getStartAt(), startAt));
        }
        if (endAt != null) {
            changes.add("endAt from '%s' to '%s'".formatted(existing.getEndAt(), endAt.get()));
        }
        if (notes != null) {
            changes.add("notes from '%s' to '%s'".formatted(existing.getNotes(), notes));
        }
        return "Update of " + String.join(" and ", changes);
    }
}

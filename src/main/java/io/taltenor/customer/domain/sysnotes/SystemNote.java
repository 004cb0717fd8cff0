package io.taltenor.customer.domain.sysnotes;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Comparator;
import java.util.UUID;

import lombok.experimental.FieldNameConstants;

/**
 * A note recorded against a resource. Notes order by createdAt (filled by the database), then id.
 */
@lombok.Value
@FieldNameConstants(asEnum = true)
public class SystemNote implements Comparable<SystemNote> {

    private static final Comparator<SystemNote> ORDER = Comparator
            .comparing(SystemNote::getCreatedAt, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(SystemNote::getId);

    @NotNull
    UUID id;

    /**
     * Empty when the note was added outside a trace.
     */
    String traceId;

    @NotNull
    ResourceType resourceType;

    @NotNull
    UUID resourceId;

    @NotNull
    String note;

    UUID triggeredByIdentityId;

    @NotNull
    Instant createdAt;

    @Override
    public int compareTo(SystemNote other) {
        return ORDER.compare(this, other);
    }
}

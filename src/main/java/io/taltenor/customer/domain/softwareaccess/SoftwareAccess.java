/*
 * Immutable software-access record holding creation, update and soft-deletion metadata; deletedBy
 * and deletedAt may be null.
 */
package io.taltenor.customer.domain.softwareaccess;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.experimental.FieldNameConstants;

import org.springframework.lang.Nullable;

/**
 * asEnum makes Fields a nested enum with one constant per field, which FindSoftwareAccess uses as
 * filter-map keys.
 */
@lombok.Value
@FieldNameConstants(asEnum = true)
@AuthResourceType(code = "software-access")
public class SoftwareAccess {
    @NotNull
    @Relation
    @Schema(description = "Unique identifier of the resource", format = "uuid")
    UUID id;

    @NotNull
    @Schema(description = "Name of the software access")
    String name;

    @NotNull
    UUID createdBy;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    @Nullable
    UUID deletedBy;

    @Nullable
    Instant deletedAt;
}

/*
 * Models one stored external account: its id, its parent SoftwareAccess, its type and name, audit
 * timestamps and soft-delete markers. @Value makes every field private and final, except
 * secretValue, which @NonFinal leaves writable. The Fields constants mirror the field names and
 * serve as column keys in ExternalAccountRepository's create and updateOne calls.
 */
package io.taltenor.customer.domain.externalaccount;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.springframework.lang.Nullable;

// the constructor covers every field except the secret value, which is set afterwards
@RequiredArgsConstructor
@Value
public class ExternalAccount {
    /**
     * Each constant is spelled exactly like a field, because the repository uses these constants
     * as column keys when it writes rows.
     */
    public enum Fields {
        id, softwareAccessId, accountType, accountName, storedSecretId, secretValue, createdAt, createdBy, updatedAt, deletedBy, deletedAt
    }

    @Schema(description = "Unique identifier of the resource",
            format = "uuid",
            example = "123e4567-e89b-12d3-a456-426614174000")
    @NotNull
    @Relation
    UUID id;

    @Schema(description = "Id of the SoftwareAccess for this external account",
            format = "uuid")
    @NotNull
    @Relation(name = "software-access", to = SoftwareAccess.class)
    UUID softwareAccessId;

    @Schema(description = "The type of external account")
    @NotNull
    ExternalAccountType accountType;

    @Schema(description = "The created username for this account")
    @Nullable
    String accountName;

    @Hidden
    @JsonIgnore
    @Nullable
    UUID storedSecretId;

    /**
     * Because this field is not final, it is outside the generated constructor, so it stays null
     * until code in this package calls setSecretValue.
     */
    @Schema(description = "The generated secret value data for this external account")
    @Nullable
    @NonFinal
    @Setter(value = AccessLevel.PACKAGE)
    JsonNode secretValue;

    @Schema(description = "Timestamp when this resource was created",
            format = "date-time")
    @NotNull
    Instant createdAt;

    @Schema(description = "User who created this resource",
            format = "uuid")
    @NotNull
    UUID createdBy;

    @Schema(description = "Timestamp when this resource was last updated",
            format = "date-time")
    @NotNull
    Instant updatedAt;

    /**
     * Stays null until ExternalAccountRepository.delete stamps it together with deletedAt.
     */
    @Schema(description = "User who deleted this resource",
            format = "uuid")
    @Nullable
    UUID deletedBy;

    @Schema(description = "Timestamp when this resource was deleted",
            format = "date-time")
    @Nullable
    Instant deletedAt;
}

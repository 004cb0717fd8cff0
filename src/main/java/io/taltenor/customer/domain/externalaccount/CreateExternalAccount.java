/*
 * Carries the input for creating an external account: the parent SoftwareAccess id, the account
 * type and the account name, each marked non-null for bean validation. Lombok generates the
 * accessors and a builder, and toBuilder lets a caller copy an instance with some fields changed.
 */
package io.taltenor.customer.domain.externalaccount;

import io.taltenor.auth.clientv2.annotation.AuthCreate;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public final class CreateExternalAccount {
    @AuthCreate(on = SoftwareAccess.class)
    @Schema(description = "SoftwareAccessId parent for this external account")
    @NotNull
    private final UUID softwareAccessId;

    @Schema(description = "ExternalAccountType for this external account")
    @NotNull
    private final ExternalAccountType externalAccountType;

    @Schema(description = "Account name to use when creating the external account ")
    @NotNull
    private final String accountName;
}

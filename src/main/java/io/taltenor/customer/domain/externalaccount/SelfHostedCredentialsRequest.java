/*
 * Request body carrying a non-empty list of non-null external account ids for a self-hosted
 * credential bundle.
 */
package io.taltenor.customer.domain.externalaccount;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Builder
@Value
@Jacksonized
public class SelfHostedCredentialsRequest {

    @NotEmpty
    @Singular
    List<@NotNull UUID> ids;
}

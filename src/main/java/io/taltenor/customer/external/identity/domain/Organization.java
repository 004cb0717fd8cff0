/*
 * Immutable Lombok value for an organization with its identity providers, default roles, MFA
 * setting and deletedAt field, checked by Jakarta and project constraint annotations.
 */
package io.taltenor.customer.external.identity.domain;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.common.util.validation.BasicPattern;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.Set;
import java.util.UUID;

import lombok.Value;

import org.springframework.lang.Nullable;

@AuthResourceType(code = "organization")
@Value
public class Organization {
    @NotNull
    @Relation
    UUID id;

    @BasicPattern(alphabet = "A-Za-z0-9 \\.\\-",
            start = "A-Za-z0-9", end = "A-Za-z0-9\\.", max = 128,
            message = "{validation.organization-name-format}")
    String name;

    /**
     * Label must be 1 to 63 ASCII letters, digits or hyphens, starting and ending alphanumeric:
     * "a" and "my-org" pass, "-org" and "org-" fail.
     */
    @NotNull
    @Pattern(regexp = "\\p{Alnum}|\\p{Alnum}[-\\p{Alnum}]{0,61}\\p{Alnum}",
            message = "{validation.organization-label-format}")
    String label;

    /**
     * May be null, unlike defaultRoles, so callers check it before iterating.
     */
    @Nullable
    Set<IdentityProvider> identityProviders;

    @NotNull
    Set<DefaultRole> defaultRoles;

    boolean active;

    @Nullable
    MfaProvider mfaProvider;

    @Nullable
    Object deletedAt;

    @Nullable
    UUID realmId;
}

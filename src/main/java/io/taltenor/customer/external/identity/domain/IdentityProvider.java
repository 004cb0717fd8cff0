/*
 * Immutable value describing one Auth0 connection attached to an organization; Lombok @Value makes
 * every field private final and generates getters, equals and hashCode.
 */
package io.taltenor.customer.external.identity.domain;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

import lombok.Value;

/**
 * The parentId string must match the organizationId field name below.
 */
@AuthResourceType(code = "identity-provider", parent = Organization.class, parentId = "organizationId")
@Value
public class IdentityProvider {
    @NotNull
    @Relation
    UUID id;
    UUID organizationId;

    @Size(min = 1, max = 128)
    String auth0ConnectionId;
    @Size(min = 1, max = 128)
    @NotNull
    String name;
    Auth0ConnectionType auth0ConnectionType;

    @NotNull
    boolean active;
}

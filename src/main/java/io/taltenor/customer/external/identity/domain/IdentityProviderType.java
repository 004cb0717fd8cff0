/*
 * Immutable Lombok value naming a kind of identity provider and the Auth0 connection and
 * connection type it maps to.
 */
package io.taltenor.customer.external.identity.domain;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

import lombok.Value;

@Value
public class IdentityProviderType {
	@NotNull
	UUID id;

	@Size(min = 1, max = 128)
	@NotNull
	String identityProviderTypeName;

	String auth0ConnectionId;
	Auth0ConnectionType auth0ConnectionType;
}

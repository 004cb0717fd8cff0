/*
 * Read-only contract for an identity: ids, name, email and active flag.
 */
package io.taltenor.customer.external.identity.domain;

import java.util.UUID;

public interface Identity {
	UUID getId();

	UUID getOrganizationId();

	String getName();

	String getEmail();

	boolean isActive();
}

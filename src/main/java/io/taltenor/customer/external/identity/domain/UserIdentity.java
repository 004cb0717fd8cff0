package io.taltenor.customer.external.identity.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A user identity of the identity service.
 */
@Value
public class UserIdentity implements Identity {

    UUID id;
    UUID organizationId;
    String name;
    String email;
    boolean active;

}

package io.taltenor.customer.external.identity.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A role every identity of an organization is granted.
 */
@Value
public class DefaultRole {

    UUID id;

    /**
     * Kind of the granted role; sent to identity by name.
     */
    public enum RoleType {
        Standard,
        Custom
    }

}

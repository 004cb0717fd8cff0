package io.taltenor.customer.external.core.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A network group of the core service.
 */
@Value
public class NetworkGroup {

    UUID id;
    String name;
    UUID ownerIdentityId;
    /**
     * Null while the group is live; its format is not relied upon.
     */
    Object deletedAt;

}

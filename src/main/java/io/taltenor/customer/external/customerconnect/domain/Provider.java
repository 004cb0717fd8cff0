package io.taltenor.customer.external.customerconnect.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A Customer Connect provider, bound to one network.
 */
@Value
public class Provider {

    UUID id;
    UUID networkId;
    /**
     * Null while the provider is live; its format is not relied upon.
     */
    Object deletedAt;

}

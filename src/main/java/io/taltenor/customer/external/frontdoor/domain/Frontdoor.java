package io.taltenor.customer.external.frontdoor.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A frontdoor of the zrok connector.
 */
@Value
public class Frontdoor {

    UUID id;
    /**
     * Null while the frontdoor is live; its format is not relied upon.
     */
    Object deletedAt;

}

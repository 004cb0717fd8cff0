package io.taltenor.customer.external.core.domain;

import java.util.UUID;

import lombok.Value;

/**
 * This entity relates a network and its usage limits.
 */
@Value
public class NetworkLimit {

    UUID id;
    UUID networkId;
    /**
     * Boxed Integer, so the endpoint count may be null.
     */
    Integer endpointCount;

}

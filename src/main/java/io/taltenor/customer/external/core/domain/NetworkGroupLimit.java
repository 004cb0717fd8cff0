package io.taltenor.customer.external.core.domain;

import java.util.UUID;

import lombok.Value;

/**
 * This entity relates a network group and its usage limits.
 */
@Value
public class NetworkGroupLimit {

    UUID id;
    UUID networkGroupId;
    Integer networkCount;
    Integer defaultEndpointCount;

}

package io.taltenor.customer.external.core.domain;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * An edge router of the core service. meta holds what the request's meta directives asked for,
 * e.g. "describeCloudHost" with the host's "state".
 */
@Value
public class EdgeRouter {

    UUID id;
    Status status;
    Map<String, Object> meta;

}

package io.taltenor.customer.external.core.domain;

import lombok.Value;

/**
 * A region of a cloud provider, as listed by the core service.
 */
@Value
public class Region {

    String locationCode;

}

package io.taltenor.customer.external.core.domain;

import lombok.Value;

/**
 * A cloud provider known to the core service, e.g. "AWS".
 */
@Value
public class CloudProvider {

    String type;

}

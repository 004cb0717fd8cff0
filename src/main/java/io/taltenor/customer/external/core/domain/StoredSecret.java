package io.taltenor.customer.external.core.domain;

import lombok.Value;

/**
 * A secret stored by the core service. No member is read here.
 */
@Value
public class StoredSecret {
}

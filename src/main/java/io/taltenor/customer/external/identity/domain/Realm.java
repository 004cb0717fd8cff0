package io.taltenor.customer.external.identity.domain;

import lombok.Value;

/**
 * A realm of the identity service; its label prefixes the invitation host.
 */
@Value
public class Realm {

    String label;

}

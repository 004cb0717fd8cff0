package io.taltenor.customer.external.country;

import lombok.Value;

/**
 * A country record, keyed by its code.
 */
@Value
public class Country {

    String code;
    String name;
    boolean enabled;

}

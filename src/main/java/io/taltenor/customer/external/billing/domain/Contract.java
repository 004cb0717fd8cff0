package io.taltenor.customer.external.billing.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A billing contract of an account.
 */
@Value
public class Contract {

    UUID accountId;
    String productName;
    boolean active;
    /**
     * Kept as text: callers compare it with literals such as "ACTIVE_SUBSCRIPTION".
     */
    String status;

}

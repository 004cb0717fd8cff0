package io.taltenor.customer.external.billing.domain;

import lombok.Value;

/**
 * A payment profile of the remote billing system. No member is read here.
 */
@Value
public class PaymentProfile {
}

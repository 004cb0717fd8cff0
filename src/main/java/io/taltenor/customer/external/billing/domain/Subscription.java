package io.taltenor.customer.external.billing.domain;

import lombok.Value;

/**
 * A self-service subscription of the remote billing system. No member is read here.
 */
@Value
public class Subscription {
}

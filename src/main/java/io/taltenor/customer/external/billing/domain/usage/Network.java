/*
 * Immutable usage counts for one network; Lombok @Value supplies getters, an all-arguments
 * constructor and value equality.
 */
package io.taltenor.customer.external.billing.domain.usage;

import java.util.UUID;

import lombok.Value;

@Value
public class Network
{
    UUID networkId;
    String networkName;
    long identity;
    long routerHostedByCustomer;
    long routerHostedByTalteNor;
    double data;
}

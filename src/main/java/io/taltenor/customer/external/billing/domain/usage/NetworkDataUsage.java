/*
 * Immutable pairing of a network ID with its data quantity; the boxed quantity may be null.
 */
package io.taltenor.customer.external.billing.domain.usage;

import java.util.UUID;

import lombok.Value;

@Value
public class NetworkDataUsage
{
    UUID networkID;
    Double dataQuantity;
}

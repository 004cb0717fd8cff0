/*
 * Immutable report that wraps the list of network groups, compared by value.
 */
package io.taltenor.customer.external.billing.domain.usage;

import java.util.List;

import lombok.Value;

@Value
public class NetworkGroupComponentUsageReport
{
    List<NetworkGroup> networkGroups;
}

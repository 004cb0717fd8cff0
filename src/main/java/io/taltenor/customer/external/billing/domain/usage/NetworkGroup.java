/*
 * Immutable group of networks that holds its network count and component totals as stored values,
 * not computed from the list.
 */
package io.taltenor.customer.external.billing.domain.usage;

import java.util.List;
import java.util.UUID;

import lombok.Value;

@Value
public class NetworkGroup
{
    UUID networkGroupId;
    List<Network> networks;
    long networkCount;
    ComponentUsageSummary totalComponents;
}

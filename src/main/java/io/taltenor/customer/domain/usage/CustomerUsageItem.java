/*
 * Immutable row of a customer usage report, created through its builder and serialized as JSON in
 * the listed column order. networkId and networkName are left out of the JSON when null, which
 * happens on rows summarised per network group.
 */
package io.taltenor.customer.domain.usage;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonPropertyOrder({"customerName", "networkName",
                    "customerId", "networkGroupId", "networkId",
                    "countIdentities", "countCustomerHostedEdgeRouters", "countTalteNorHostedEdgeRouters",
                    "dataTransferredGB"})
public class CustomerUsageItem {

    UUID customerId;

    String customerName;

    UUID networkGroupId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    UUID networkId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    String networkName;

    long countIdentities;

    long countCustomerHostedEdgeRouters;

    long countTalteNorHostedEdgeRouters;

    double dataTransferredGB;
}

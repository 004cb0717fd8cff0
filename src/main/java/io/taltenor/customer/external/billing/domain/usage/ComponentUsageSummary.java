/*
 * Mutable holder of summed identity, router and data counts, built through the Lombok builder and
 * compared field by field for equality.
 */
package io.taltenor.customer.external.billing.domain.usage;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder
public class ComponentUsageSummary
{
    private long totalIdentity;

    private long totalRouterHostedByCustomer;

    private long totalRouterHostedByTalteNor;

    private long totalRouter;

    private double totalData;
}

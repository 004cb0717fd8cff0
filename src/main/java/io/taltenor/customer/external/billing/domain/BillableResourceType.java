package io.taltenor.customer.external.billing.domain;

/**
 * Kind of a billable resource; sent to billing by name.
 */
public enum BillableResourceType {
    NETWORK_GROUP,
    FRONTDOOR,
    ON_PREM,
    CUSTOMER_CONNECT
}

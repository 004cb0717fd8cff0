/*
 * Lists the kinds of resource a system note can be attached to.
 */
package io.taltenor.customer.domain.sysnotes;

public enum ResourceType {
    Customer,
    CustomerResourceAssignment
}

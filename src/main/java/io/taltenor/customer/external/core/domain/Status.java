/*
 * Plain constants carrying no data or transition rules between them.
 */
package io.taltenor.customer.external.core.domain;

/**
 * Status of a network.
 */
public enum Status {
    NEW,
    PROVISIONING,
    PROVISIONED,
    ERROR,
    UPDATING,
    SUSPENDED,
    REPLACING,
    DELETING,
    DELETED,
    OFFLINE
}

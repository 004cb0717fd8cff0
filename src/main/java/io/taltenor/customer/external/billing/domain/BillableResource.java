package io.taltenor.customer.external.billing.domain;

import java.util.UUID;

import lombok.Value;

/**
 * A resource billed on a billing account.
 */
@Value
public class BillableResource {

    UUID id;
    UUID resourceId;
    BillableResourceType resourceType;
    /**
     * Null while the resource is live; its format is not relied upon.
     */
    Object deletedAt;

}

/*
 * Immutable record of one customer's assignment to one customer profile, with who created it and
 * when, and soft-delete fields. The Relation annotations name the linked Customer and
 * CustomerProfile, and FieldNameConstants generates the Fields enum the repository builds its
 * queries and inserts with.
 */
package io.taltenor.customer.domain.customerprofileassignment;

import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.experimental.FieldNameConstants;

import org.springframework.lang.Nullable;

/**
 * Enables a customer profile on a customer: the customer may onboard sub-customers with it.
 */
@lombok.Value
@FieldNameConstants(asEnum = true)
public class CustomerProfileAssignment {
    @NotNull
    UUID id;

    @NotNull
    @Relation(name = "customer", to = Customer.class)
    UUID customerId;

    @NotNull
    @Relation(name = "customer-profile", to = CustomerProfile.class)
    UUID customerProfileId;

    @NotNull
    UUID createdBy;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    @Nullable
    UUID deletedBy;

    @Nullable
    Instant deletedAt;
}

/*
 * Immutable signup record with validation and relation annotations. It generates the Fields enum
 * that the repository uses to name written columns, and it derives a three-state outcome from
 * customerId and deletedAt.
 */
package io.taltenor.customer.domain.signup;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.common.util.validation.ValidEmail;
import io.taltenor.customer.domain.customer.Customer;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.experimental.FieldNameConstants;

import org.springframework.lang.Nullable;

@lombok.Value
@FieldNameConstants(asEnum = true)
@AuthResourceType(code = "signup")
public class Signup {
    @NotNull
    @Relation
    UUID id;

    @NotNull
    String label;

    @NotNull
    @ValidEmail
    String adminEmail;

    @Relation(name = "customer", to = Customer.class)
    UUID customerId;

    UUID networkGroupId;

    UUID processId;

    @NotNull
    UUID createdBy;

    @NotNull
    Instant createdAt;

    @Nullable
    Instant deletedAt;

    /**
     * Returns null while pending, meaning no customer and not deleted. Returns true once
     * customerId is set, even after deletion. Returns false when deleted without a customer.
     */
    public Boolean isSuccess() {
        return customerId == null && deletedAt == null ? null : customerId != null;
    }
}

package io.taltenor.customer.domain.execution;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.customer.domain.customer.Customer;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.experimental.FieldNameConstants;

import org.springframework.lang.Nullable;

/**
 * One run of a process, as the process engine starts and ends it. Immutable, so repository
 * updates return a new instance. resourceType is the short code of the process's resource, e.g.
 * "customer" or "network-group".
 */
@lombok.Value
@FieldNameConstants(asEnum = true)
@AuthResourceType(code = "execution", parent = Customer.class, parentId = "customerId")
public class Execution {
    @NotNull
    @Relation
    UUID id;

    @NotNull
    String name;

    @NotNull
    String description;

    @Nullable
    @Relation(name = "customer", to = Customer.class)
    UUID customerId;

    @NotNull
    String resourceType;

    @Nullable
    UUID resourceId;

    @Nullable
    UUID processId;

    @NotNull
    String traceId;

    @NotNull
    Instant startedAt;

    @Nullable
    Instant finishedAt;

    @Nullable
    UUID initiatingIdentityId;

    @Nullable
    Status status;

    public enum Status {
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELED
    }
}

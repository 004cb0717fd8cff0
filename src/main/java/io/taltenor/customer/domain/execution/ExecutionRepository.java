/*
 * JDBC repository for Execution rows that delegates storage to a CommonBeanRepository built once
 * in the constructor. That repository is built from constructor-based ORM metadata, a row mapper
 * using the deleted-at converter, and a retry template for SQL calls. Lookups by process id, by
 * trace id, or by component and trace id run a FindExecution query and return one match from the
 * resulting set. Paged searches add caller-supplied authorization constraints. Creation assigns a
 * random id, and updates pass only customer, resource, finish time and status.
 */
package io.taltenor.customer.domain.execution;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.util.DeletedAtConverter;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
public class ExecutionRepository {

    private final CommonBeanRepository<Execution, UUID> commonRepository;

    public ExecutionRepository(
        DataSource dataSource,
        @Qualifier("sqlRetryTemplate") RetryTemplate sqlRetryTemplate,
        DeletedAtConverter deletedAtConverter
    ) throws ReflectiveOperationException {
        // The reflective steps here are why the constructor declares ReflectiveOperationException;
        // such a failure aborts creation of this bean.
        OrmMetadata<Execution> ormMetadata = OrmMetadata.fromConstructor(Execution.class, "id", "Execution");
        commonRepository = new CommonBeanRepository<>(dataSource, ormMetadata, BeanConstructorRowMapper.from(Execution.class, deletedAtConverter));
        commonRepository.setSqlRetryTemplate(sqlRetryTemplate);
    }

    public Optional<Execution> getById(UUID id) {
        return commonRepository.getById(id);
    }

    /**
     * When several executions share the process id, a warning is logged and whichever the set's
     * iterator yields first is returned, so the choice is not defined by this method.
     */
    public Optional<Execution> getByProcessId(UUID processId) {
        Set<Execution> executions = find(FindExecution.by().processId(processId).build());
        if (executions.isEmpty()) {
            log.debug("No Execution with process id {}", processId);
            return Optional.empty();
        }
        if (executions.size() > 1) {
            log.warn("More than 1 Execution with process id {}", processId);
        }
        return Optional.of(executions.iterator().next());
    }

    /**
     * The component is matched through the resourceType filter, so it must equal the execution's
     * stored resource type.
     */
    public Optional<Execution> getByComponentAndTraceId(String component, String traceId) {
        Set<Execution> executions = find(FindExecution.by().resourceType(component).traceId(traceId).build());
        if (executions.isEmpty()) {
            log.debug("No Execution with component {} and trace id {}", component, traceId);
            return Optional.empty();
        }
        if (executions.size() > 1) {
            log.warn("More than 1 Execution with component {} and trace id {}", component, traceId);
        }
        return Optional.of(executions.iterator().next());
    }

    /**
     * Unlike the component variant, this may match executions of any resource type that share the
     * trace id.
     */
    public Optional<Execution> getByTraceId(String traceId) {
        Set<Execution> executions = find(FindExecution.by().traceId(traceId).build());
        if (executions.isEmpty()) {
            log.debug("No Execution with trace id {}", traceId);
            return Optional.empty();
        }
        if (executions.size() > 1) {
            log.warn("More than 1 Execution with trace id {}", traceId);
        }
        return Optional.of(executions.iterator().next());
    }

    /**
     * FlatWhere.all combines the query's clause with the authorization clause, each labelled, so a
     * row must meet both to appear in the page.
     */
    public Page<Execution> find(FindExecution find, WhereClause authConstraints, Pageable pageable) {
        return commonRepository.find(
            FlatWhere.all("find query", toWhereClause(find), "auth constraints", authConstraints),
            pageable
        );
    }

    /**
     * Unpaged: every match is returned in one set; a null find becomes a null where clause, whose
     * meaning is left to commonRepository.
     */
    public Set<Execution> find(FindExecution find) {
        return commonRepository.find(toWhereClause(find));
    }

    /**
     * Null-safe conversion shared by both find variants.
     */
    private WhereClause toWhereClause(FindExecution find) {
        return find == null ? null : find.toWhereClause();
    }

    @Transactional
    public Execution create(
        @NotNull String name,
        @NotNull String description,
        @Nullable UUID customerId,
        @NotNull String resourceType,
        @Nullable UUID resourceId,
        @Nullable UUID processId,
        @NotNull String traceId,
        @NotNull Instant startedAt,
        @Nullable Instant finishedAt,
        @Nullable Execution.Status status,
        @Nullable UUID initiatingIdentityId
    ) {
        // Arguments alternate field name and value; the id is generated here with UUID.randomUUID,
        // so callers never supply one, and nullable fields such as finishedAt may be null for a
        // still-running execution.
        return commonRepository.create(
            Execution.Fields.id, UUID.randomUUID(),
            Execution.Fields.name, name,
            Execution.Fields.description, description,
            Execution.Fields.customerId, customerId,
            Execution.Fields.resourceType, resourceType,
            Execution.Fields.resourceId, resourceId,
            Execution.Fields.processId, processId,
            Execution.Fields.traceId, traceId,
            Execution.Fields.startedAt, startedAt,
            Execution.Fields.finishedAt, finishedAt,
            Execution.Fields.initiatingIdentityId, initiatingIdentityId,
            Execution.Fields.status, status
        );
    }

    @Transactional
    public Execution update(
        Execution execution,
        @Nullable UUID customerId,
        @Nullable UUID resourceId,
        @Nullable Instant finishedAt,
        @Nullable Execution.Status status
    ) {
        // Only these four fields are named for the update; name, description, trace id and start
        // time are not passed.
        return commonRepository.updateOne(
            execution,
            Execution.Fields.customerId, customerId,
            Execution.Fields.resourceId, resourceId,
            Execution.Fields.finishedAt, finishedAt,
            Execution.Fields.status, status
        );
    }
}

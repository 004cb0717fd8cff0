/*
 * Stores and reads customer resource assignments through a generic bean repository, which the
 * constructor builds once from constructor-derived ORM metadata and a row mapper. Lookups turn a
 * find object into a where clause, optionally joined with the caller's authorization constraints
 * and paging. Create writes a freshly generated id and then reads the row back. Update and delete
 * both go through updateOne on an existing bean, and deletion only stamps deletion fields, so the
 * row stays in storage.
 */
package io.taltenor.customer.domain.assignment;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment.Fields;
import io.taltenor.customer.domain.util.DeletedAtConverter;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static java.util.UUID.randomUUID;

@Repository
public class CustomerResourceAssignmentRepository {

    private final CommonBeanRepository<CustomerResourceAssignment, UUID> repository;

    public CustomerResourceAssignmentRepository(DataSource dataSource) {
        OrmMetadata<CustomerResourceAssignment>             ormMetaData = OrmMetadata.fromConstructor(
                                                                              CustomerResourceAssignment.class);
        // Rows are mapped through the same constructor that the metadata is built from, and a
        // DeletedAtConverter is handed to the mapper for that mapping.
        RowMapper<CustomerResourceAssignment>               rowMapper   =
                BeanConstructorRowMapper.from(
                        CustomerResourceAssignment.class,
                        new DeletedAtConverter()
                );
        this.repository = new CommonBeanRepository<>(
                dataSource,
                ormMetaData,
                rowMapper
        );
    }

    public Page<CustomerResourceAssignment> find(
            FindCustomerResourceAssignment find,
            WhereClause authConstraints,
            Pageable pageable
    ) {
        // The find query and the caller's authorization constraints are combined under
        // FlatWhere.all, so a row must satisfy both. A null find yields a null query clause via
        // toWhereClause.
        return repository.find(
                FlatWhere.all(
                        "find query", toWhereClause(find),
                        "auth constraints", authConstraints
                ),
                pageable
        );
    }

    /**
     * Unlike the paged form, this applies no authorization constraints and returns an unordered
     * Set; the service sorts the result before using it.
     */
    public Set<CustomerResourceAssignment> find(FindCustomerResourceAssignment find) {
        return repository.find(
                FlatWhere.all(
                        "find query", toWhereClause(find)
                )
        );
    }

    private WhereClause toWhereClause(FindCustomerResourceAssignment find) {
        return find == null ? null : find.toWhereClause();
    }

    @Transactional
    public CustomerResourceAssignment create(
            CreateCustomerResourceAssignment create,
            UUID createdBy
    ) {
        // The id is generated here rather than by the store, so the same value can be used to read
        // the new row back.
        var             id       = randomUUID();
        repository.create(
                Fields.id, id,
                Fields.customerId, create.getCustomerId(),
                Fields.resourceType, create.getResourceType(),
                Fields.resourceId, create.getResourceId(),
                Fields.notes, create.getNotes(),
                Fields.startAt, create.getStartAt(),
                Fields.endAt, create.getEndAt(),
                Fields.createdBy, createdBy
        );
        // Reading the row back returns it as stored rather than as passed in; orElseThrow throws
        // NoSuchElementException if the row cannot be found.
        return repository.getById(id).orElseThrow();
    }

    public Optional<CustomerResourceAssignment> getById(UUID id) {
        return repository.getById(id);
    }

    @Transactional
    public CustomerResourceAssignment update(
            CustomerResourceAssignment customerResourceAssignment,
            UpdateCustomerResourceAssignment update
    ) {
        // Only notes, startAt and endAt are written, so customer, resource type and resource id
        // cannot change through an update.
        return repository.updateOne(
                customerResourceAssignment,
                Fields.notes, update.getNotes(),
                Fields.startAt, update.getStartAt(),
                Fields.endAt, update.getEndAt()
        );
    }

    @Transactional
    public CustomerResourceAssignment delete(
            CustomerResourceAssignment customerResourceAssignment,
            UUID deletedBy
    ) {
        // A soft delete: deletedAt is set to the current time in epoch milliseconds and deletedBy
        // to the caller, and the updated bean is returned.
        return repository.updateOne(
                customerResourceAssignment,
                Fields.deletedAt, Instant.now().toEpochMilli(),
                Fields.deletedBy, deletedBy
        );
    }

}

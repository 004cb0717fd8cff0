/*
 * Maps table Customer to Customer instances and back through a CommonBeanRepository, built once
 * from Customer's constructor metadata. Reads are paged finds with extra authorization
 * constraints, plain finds, and lookup by id. Creation generates the id, inserts the row and reads
 * it back; deletion is a soft delete done as a single-row update.
 */
package io.taltenor.customer.domain.customer;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.customer.Customer.Fields;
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

/**
 * Rows of table Customer. The derived properties of Customer are left null here; CustomerService
 * fills them.
 */
@Repository
public class CustomerRepository {

    private final CommonBeanRepository<Customer, UUID> repository;

    public CustomerRepository(DataSource dataSource) {
        // Columns follow the @ConstructorProperties names on Customer's constructor.
        OrmMetadata<Customer> ormMetaData = OrmMetadata.fromConstructor(Customer.class);
        RowMapper<Customer> rowMapper = BeanConstructorRowMapper.from(Customer.class, new DeletedAtConverter());
        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    public Page<Customer> find(FindCustomer find, WhereClause authConstraints, Pageable pageable) {
        // The find query and the caller's authorization constraints are combined with all, so a
        // row must satisfy both.
        return repository.find(
                FlatWhere.all(
                        "find query", toWhereClause(find),
                        "auth constraints", authConstraints
                ),
                pageable
        );
    }

    public Set<Customer> find(FindCustomer find) {
        return repository.find(FlatWhere.all("find query", toWhereClause(find)));
    }

    private WhereClause toWhereClause(FindCustomer find) {
        // A null FindCustomer yields a null clause rather than an exception.
        return find == null ? null : find.toWhereClause();
    }

    public Optional<Customer> getById(UUID id) {
        return repository.getById(id);
    }

    @Transactional
    public Customer create(CreateCustomer create, UUID createdBy) {
        // The id is generated here so the new row can be read back by it.
        UUID id = UUID.randomUUID();
        repository.create(
                Fields.id, id,
                Fields.name, create.getName(),
                Fields.notes, create.getNotes(),
                Fields.createdBy, createdBy
        );
        // Columns not set in the insert come back with whatever values the database gave them.
        // orElseThrow raises NoSuchElementException if the row cannot be read back.
        return repository.getById(id).orElseThrow();
    }

    /**
     * Soft delete: the row stays, stamped with the time in epoch milliseconds and the deleting user.
     */
    @Transactional
    public Customer delete(Customer customer, UUID deletedBy) {
        return repository.updateOne(customer,
                Fields.deletedAt, Instant.now().toEpochMilli(),
                Fields.deletedBy, deletedBy
        );
    }
}

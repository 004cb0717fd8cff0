/*
 * Stores signups through a generic bean repository built from Signup's constructor metadata. Rows
 * are mapped back with DeletedAtConverter. Every write method is transactional and returns the
 * signup as read from or returned by the store, not the caller's input.
 */
package io.taltenor.customer.domain.signup;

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

import lombok.SneakyThrows;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SignupRepository {

    private final CommonBeanRepository<Signup, UUID> repository;

    @SneakyThrows
    public SignupRepository(DataSource dataSource) {
        var ormMetaData = OrmMetadata.fromConstructor(Signup.class);
        var rowMapper = BeanConstructorRowMapper.from(Signup.class, new DeletedAtConverter());
        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    /**
     * Hands FlatWhere.all both the query's own where clause and the caller's authorization
     * constraints, each with a label, so paging runs over their combination.
     */
    public Page<Signup> find(FindSignup find, WhereClause authConstraints, Pageable pageable) {
        return repository.find(
            FlatWhere.all(
                "find query", find.toWhereClause(),
                "auth constraints", authConstraints
            ),
            pageable
        );
    }

    /**
     * Unpaged variant that applies no authorization constraints, only the query's own clause.
     */
    public Set<Signup> find(FindSignup find) {
        return repository.find(find.toWhereClause());
    }

    @Transactional
    public Signup create(String label, String adminEmail, UUID createdBy) {
        // The id is generated here rather than by the database, so the new row can be fetched by
        // key right after insert.
        var id = UUID.randomUUID();
        // Only id, label, adminEmail and createdBy are written. createdAt, customerId,
        // networkGroupId, processId and deletedAt hold whatever the stored row gets.
        this.repository.create(
            Signup.Fields.id, id,
            Signup.Fields.label, label,
            Signup.Fields.adminEmail, adminEmail,
            Signup.Fields.createdBy, createdBy
        );
        // orElseThrow fails the transaction if the just-inserted row cannot be read back.
        return this.repository.getById(id).orElseThrow();
    }

    public Optional<Signup> getById(UUID id) {
        return this.repository.getById(id);
    }

    @Transactional
    public Signup update(Signup signup, UpdateSignup update) {
        // All three values from the update are passed, nulls included. SignupService returns early
        // when all three are null.
        return this.repository.updateOne(
            signup,
            Signup.Fields.customerId, update.getCustomerId(),
            Signup.Fields.networkGroupId, update.getNetworkGroupId(),
            Signup.Fields.processId, update.getProcessId()
        );
    }

    @Transactional
    public Signup markDeleted(@NotNull Signup signup) {
        // deletedAt is written as epoch milliseconds and mapped back to Instant by
        // DeletedAtConverter. The row itself is kept.
        return this.repository.updateOne(
            signup,
            Signup.Fields.deletedAt, Instant.now().toEpochMilli()
        );
    }

}

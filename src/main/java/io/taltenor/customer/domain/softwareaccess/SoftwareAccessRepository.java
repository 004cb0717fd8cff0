/*
 * Stores and reads software access records over JDBC through a generic bean repository built from
 * the SoftwareAccess constructor metadata. Lookups turn a FindSoftwareAccess filter into a where
 * clause, optionally joined with caller-supplied authorization constraints. Creation inserts a row
 * under a fresh random id and reads it back. Deletion updates the deletion fields on the existing
 * row instead of removing it.
 */
package io.taltenor.customer.domain.softwareaccess;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess.Fields;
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

@Repository
public class SoftwareAccessRepository {

    private final CommonBeanRepository<SoftwareAccess, UUID> repository;

    public SoftwareAccessRepository(DataSource dataSource) {
        OrmMetadata<SoftwareAccess> ormMetaData = OrmMetadata.fromConstructor(SoftwareAccess.class);
        // Rows are mapped through the SoftwareAccess constructor, with DeletedAtConverter handling
        // the deletedAt value.
        RowMapper<SoftwareAccess> rowMapper = BeanConstructorRowMapper.from(
                SoftwareAccess.class,
                new DeletedAtConverter()
        );

        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    public Page<SoftwareAccess> find(FindSoftwareAccess find, WhereClause authConstraints, Pageable pageable) {
        // Both clauses are combined by FlatWhere.all, so a returned row must satisfy the filter
        // and the auth constraints together.
        return repository.find(
                FlatWhere.all(
                        "find query", toWhereClause(find),
                        "auth constraints", authConstraints
                ),
                pageable
        );
    }

    public Set<SoftwareAccess> find(FindSoftwareAccess find) {
        return repository.find(FlatWhere.all("find query", toWhereClause(find)));
    }

    private WhereClause toWhereClause(FindSoftwareAccess find) {
        // A null filter yields a null clause instead of a NullPointerException.
        return find == null ? null : find.toWhereClause();
    }

    public Optional<SoftwareAccess> getById(UUID id) {
        return repository.getById(id);
    }

    @Transactional
    public SoftwareAccess create(String name, UUID createdBy) {
        // The id is generated here rather than by the database, so it is already known for the
        // read-back below.
        UUID id = UUID.randomUUID();
        repository.create(
                Fields.id, id,
                Fields.name, name,
                Fields.createdBy, createdBy
        );

        // Re-reading within the same transaction returns the row as stored; orElseThrow raises
        // NoSuchElementException if it is absent.
        return repository.getById(id).orElseThrow();
    }

    @Transactional
    public SoftwareAccess delete(SoftwareAccess softwareAccess, UUID deletedBy) {
        // The deletion time is written as epoch milliseconds, and the row itself is kept.
        return repository.updateOne(softwareAccess,
                Fields.deletedAt, Instant.now().toEpochMilli(),
                Fields.deletedBy, deletedBy
        );
    }

}

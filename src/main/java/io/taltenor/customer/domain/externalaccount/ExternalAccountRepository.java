/*
 * Persists ExternalAccount rows through a generic CommonBeanRepository whose mapping is built from
 * the ExternalAccount constructor. Both find methods turn an optional FindExternalAccount into a
 * where clause, and the paged one also adds the caller's auth constraints. create inserts a row
 * under a freshly generated id and then reads it back. delete keeps the row and records when it
 * was deleted and by whom.
 */
package io.taltenor.customer.domain.externalaccount;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.util.DeletedAtConverter;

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
public class ExternalAccountRepository {

    /**
     * Every query and write in this class goes through this generic repository, keyed by UUID.
     */
    private final CommonBeanRepository<ExternalAccount, UUID> repository;

    @SneakyThrows
    public ExternalAccountRepository (DataSource dataSource) {
        // The metadata is read from the ExternalAccount constructor, so the mapped columns follow
        // its parameters.
        final var ormMetaData = OrmMetadata.fromConstructor(ExternalAccount.class);
        // DeletedAtConverter maps the deletedAt column when reading rows.
        final var rowMapper = BeanConstructorRowMapper.from(ExternalAccount.class, new DeletedAtConverter());
        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    /**
     * Joins the filter and the auth constraints in one FlatWhere, labelling each part, and returns
     * the requested page.
     */
    public Page<ExternalAccount> find(FindExternalAccount find, WhereClause authConstraints, Pageable pageable) {
        return repository.find(FlatWhere.all("find query", toWhereClause(find), "auth constraints", authConstraints), pageable);
    }

    /**
     * Unlike the paged overload, this one applies no auth constraints and returns every match as a
     * Set.
     */
    public Set<ExternalAccount> find(FindExternalAccount find) {
        return repository.find(FlatWhere.all("find query", toWhereClause(find)));
    }

    /**
     * A null filter gives a null clause instead of a NullPointerException.
     */
    private WhereClause toWhereClause(FindExternalAccount find) {
        return find == null ? null : find.toWhereClause();
    }

    public Optional<ExternalAccount> getById(UUID id) {
        return repository.getById(id);
    }

    @Transactional
    public ExternalAccount create(UUID softwareAccessId, ExternalAccountType accountType, String accountName, UUID createdBy) {
        // The id is generated here, so the method knows which row to read back after the insert.
        UUID id = UUID.randomUUID();
        repository.create(
                ExternalAccount.Fields.id, id,
                ExternalAccount.Fields.softwareAccessId, softwareAccessId,
                ExternalAccount.Fields.accountType, accountType,
                ExternalAccount.Fields.accountName, accountName,
                ExternalAccount.Fields.createdBy, createdBy
        );
        // Reading the row back returns columns that the insert did not pass, such as createdAt and
        // updatedAt; orElseThrow raises NoSuchElementException if the row cannot be found.
        return repository.getById(id).orElseThrow();
    }

    /**
     * deletedAt is written as epoch milliseconds, not as an Instant; the method returns whatever
     * updateOne gives back.
     */
    @Transactional
    public ExternalAccount delete(ExternalAccount externalAccount, UUID deletedBy) {
        // soft delete: stamp the deletion time and the deleting user
        return repository.updateOne(
                externalAccount,
                ExternalAccount.Fields.deletedAt, Instant.now().toEpochMilli(),
                ExternalAccount.Fields.deletedBy, deletedBy
        );
    }
}

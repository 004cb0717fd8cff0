/*
 * Stores unassigned network groups through a generic CommonBeanRepository, building rows into
 * objects by constructor with DeletedAtConverter. Most queries go through toWhereClause, which
 * combines the non-empty filters of a FindUnassignedNetworkGroup using FlatWhere.all. Deletion is
 * soft: it sets deletedAt to the current epoch milliseconds and records deletedBy.
 * getNextAvailable must join an existing transaction and returns the oldest undeleted row it
 * managed to lock. A property chooses whether rows already locked by other transactions are
 * skipped or waited on.
 */
package io.taltenor.customer.domain.unassignednetworkgroup;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;

import com.google.common.collect.Range;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.RepositoryUtil;
import io.taltenor.customer.domain.util.DeletedAtConverter;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class UnassignedNetworkGroupRepository {

  private final CommonBeanRepository<UnassignedNetworkGroup, UUID> repository;
  /**
   * Defaults to true. When false, getNextAvailable uses a plain select for update, which waits on
   * rows locked elsewhere instead of passing over them.
   */
  private final boolean useSkipLock;

  @Autowired
  public UnassignedNetworkGroupRepository(DataSource dataSource,
      @Value("${taltenor.network-pool.useSkipLock:true}") boolean useSkipLock)
      throws Exception {
    val ormMetaData = OrmMetadata.fromConstructor(UnassignedNetworkGroup.class);
    RowMapper<UnassignedNetworkGroup> rowMapper =
        BeanConstructorRowMapper.from(UnassignedNetworkGroup.class, new DeletedAtConverter());
    this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    this.useSkipLock = useSkipLock;
  }

  public Page<UnassignedNetworkGroup> find(FindUnassignedNetworkGroup find,
      WhereClause authConstraints, Pageable pageable) {
    // The caller's filter and the auth constraints are joined under labelled entries, so results
    // must satisfy both.
    return repository.find(all("find query", toWhereClause(find), "auth constraints",
        authConstraints), pageable);
  }

  public Set<UnassignedNetworkGroup> find(FindUnassignedNetworkGroup find) {
    return repository.find(toWhereClause(find));
  }

  public Long getCount(FindUnassignedNetworkGroup find) {
    return repository.count(toWhereClause(find));
  }

  @Transactional
  public UnassignedNetworkGroup create(UUID networkId, UUID networkGroupId, UUID createdBy) {
    val id = UUID.randomUUID();
    repository.create(
        UnassignedNetworkGroup.Fields.id, id,
        UnassignedNetworkGroup.Fields.networkId, networkId,
        UnassignedNetworkGroup.Fields.networkGroupId, networkGroupId,
        UnassignedNetworkGroup.Fields.createdBy, createdBy
    );
    // The row is read back by id in the same transaction, so the returned object shows columns not
    // set here, such as createdAt and deletedAt, as stored.
    return repository.getById(id).orElseThrow();
  }

  public Optional<UnassignedNetworkGroup> getById(UUID id) {
    return repository.getById(id);
  }

  @Transactional
  public void assignNetworkGroup(UnassignedNetworkGroup ung, UUID userIdentityId) {
    // The row is identified by the passed object, and only assignedTo is written.
    repository.updateOne(ung,
        UnassignedNetworkGroup.Fields.assignedTo, userIdentityId
    );
  }

  @Transactional
  public UnassignedNetworkGroup delete(@NotNull UnassignedNetworkGroup unassignedNetworkGroup,
      UUID ownerIdentityId) {
    // The row stays in the table, but default finds stop returning it, because a deletion time in
    // milliseconds is far above the default deletedAt bound of below 1.
    return repository.updateOne(unassignedNetworkGroup,
        UnassignedNetworkGroup.Fields.deletedAt, Instant.now().toEpochMilli(),
        UnassignedNetworkGroup.Fields.deletedBy, ownerIdentityId
    );
  }

  // Locks the first of the oldest non-deleted groups that can be selected for update
  @Transactional(propagation = Propagation.MANDATORY)
  public Optional<UnassignedNetworkGroup> getNextAvailable() {
    // Only the three oldest undeleted rows are tried. If all three are locked by other
    // transactions in skip-lock mode, the result is empty even when newer free rows exist.
    PageRequest pagination =
        PageRequest.of(0, 3, Sort.by(Sort.Direction.ASC, UnassignedNetworkGroup.Fields.createdAt.name()));
    val networkGroups =
        repository.find(all(UnassignedNetworkGroup.Fields.deletedAt, 0), pagination);

    // Streams are lazy, so findFirst stops at the first row that was locked and the remaining
    // candidates are never selected for update.
    return networkGroups.stream()
        .map(unassignedNetworkGroup -> {
          final var whereClause = toWhereClause(FindUnassignedNetworkGroup.by()
                  .id(unassignedNetworkGroup.getId()).build());

          // Each candidate is locked on its own by id. With skip-locked, a row held by another
          // transaction comes back empty and the next one is tried. The id query also carries the
          // default deletedAt bound, so a row deleted after the page was read is passed over.
          final var groups = useSkipLock ? repository.selectForUpdateSkipLocked(whereClause)
              : repository.selectForUpdate(whereClause);

          if (!groups.isEmpty()) {
            return groups.iterator().next();
          }
          return null;
        })
        .filter(Objects::nonNull)
        .findFirst();
  }

  // Without explicit deletedAt values only non-deleted entries match
  private WhereClause toWhereClause(FindUnassignedNetworkGroup findBy) {
    return Optional.ofNullable(findBy)
        .map(find -> {
          // Each empty filter set becomes null through nullIfEmpty. An empty deletedAts set gives
          // Range.lessThan(1), which matches the 0 stored for live rows, while given values are
          // matched with Operators.in; for example, a set holding one deletion timestamp finds
          // just the rows deleted at that time.
          return all(
              UnassignedNetworkGroup.Fields.id, RepositoryUtil.nullIfEmpty(find.getIds()),
              UnassignedNetworkGroup.Fields.networkId, RepositoryUtil.nullIfEmpty(find.getNetworkIds()),
              UnassignedNetworkGroup.Fields.networkGroupId, RepositoryUtil.nullIfEmpty(find.getNetworkGroupIds()),
              UnassignedNetworkGroup.Fields.createdBy, RepositoryUtil.nullIfEmpty(find.getCreatedBys()),
              UnassignedNetworkGroup.Fields.assignedTo, RepositoryUtil.nullIfEmpty(find.getAssignedTos()),
              UnassignedNetworkGroup.Fields.createdAt, RepositoryUtil.nullIfEmpty(find.getCreatedAts()),
              UnassignedNetworkGroup.Fields.updatedAt, RepositoryUtil.nullIfEmpty(find.getUpdatedAts()),
              UnassignedNetworkGroup.Fields.deletedBy, RepositoryUtil.nullIfEmpty(find.getDeletedBys()),
              UnassignedNetworkGroup.Fields.deletedAt, find.getDeletedAts().isEmpty()
                      ? Range.lessThan(1)
                      : Operators.in(find.getDeletedAts())
          );
          }).orElse(null);
  }

}

/*
 * Entry point for signup reads and writes. Queries go straight to the repository. Create, update
 * and delete each run in one transaction that performs the write, then publishes a resource-change
 * event with the stored result. @Validated makes Spring enforce the @NotNull parameter constraints
 * before the method body runs.
 */
package io.taltenor.customer.domain.signup;

import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.messaging.resource.change.ResourceChangePublisher;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class SignupService {

    private final SignupRepository repository;
    private final ResourceChangePublisher resourceChangePublisher;

    @Autowired
    public SignupService(SignupRepository repository, ResourceChangePublisher resourceChangePublisher) {
        this.repository = repository;
        this.resourceChangePublisher = resourceChangePublisher;
    }

    public Page<Signup> find(final FindSignup find, final WhereClause authConstraints, final Pageable pageable) {
        return repository.find(find, authConstraints, pageable);
    }

    public Set<Signup> find(final FindSignup findBy) {
        return repository.find(findBy);
    }

    /**
     * Returns empty when no row has this id. Soft-deleted rows still come back, with deletedAt
     * set.
     */
    public Optional<Signup> get(@NotNull UUID id) {
        return repository.getById(id);
    }

    @Transactional
    public Signup create(@NotNull final String label, @NotNull final String adminEmail, @NotNull final UUID createdBy) {
        var created = repository.create(label, adminEmail, createdBy);
        // Published after the row is read back, so the event carries stored values rather than
        // just the inputs.
        resourceChangePublisher.created(created);
        return created;
    }

    @Transactional
    public Signup update(@NotNull final Signup existing, @NotNull final UpdateSignup update) {
        // When customerId, networkGroupId and processId are all null, both the write and the event
        // are skipped, and the given object is returned as is.
        if (update.isEmpty()) {
            return existing;
        }
        var updated = repository.update(existing, update);
        // The event receives both the state before the update and the state after it.
        resourceChangePublisher.updated(existing, updated);
        return updated;
    }

    @Transactional
    public void delete(@NotNull Signup signup) {
        // The event gets the row as returned after deletedAt is set, since the record is marked
        // deleted rather than removed.
        resourceChangePublisher.deleted(repository.markDeleted(signup));
    }

}

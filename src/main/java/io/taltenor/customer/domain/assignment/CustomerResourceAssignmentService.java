package io.taltenor.customer.domain.assignment;

import com.google.common.collect.Range;

import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.sysnotes.ResourceType;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.messaging.resource.change.ResourceChangePublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps one timeline of assignment periods per resource. Every create, update and delete publishes
 * a resource change and adds a system note.
 */
@Service
public class CustomerResourceAssignmentService {

    private final CustomerResourceAssignmentRepository repository;
    private final ResourceChangePublisher              resourceChangePublisher;
    private final SystemNoteService                     systemNoteService;

    public CustomerResourceAssignmentService(
            CustomerResourceAssignmentRepository repository,
            ResourceChangePublisher resourceChangePublisher,
            SystemNoteService systemNoteService
    ) {
        this.repository = repository;
        this.resourceChangePublisher = resourceChangePublisher;
        this.systemNoteService = systemNoteService;
    }

    public Page<CustomerResourceAssignment> find(
            FindCustomerResourceAssignment find,
            WhereClause authConstraints,
            Pageable pageable
    ) {
        return repository.find(
                find,
                authConstraints,
                pageable
        );
    }

    /**
     * The set is sorted into a list so that create and update can treat neighbouring indexes as
     * neighbouring periods.
     */
    public List<CustomerResourceAssignment> find(FindCustomerResourceAssignment find) {
        var results = new ArrayList<>(repository.find(find));
        Collections.sort(results);
        return results;
    }

    public Optional<CustomerResourceAssignment> get(UUID id) {
        return repository.getById(id);
    }

    public CustomerResourceAssignment injectSystemNotes(CustomerResourceAssignment assignment) {
        assignment.setSystemNotes(
                systemNoteService.getNotesFor(
                        ResourceType.CustomerResourceAssignment,
                        assignment.getId()
                )
        );
        return assignment;
    }

    public void injectSystemNotes(Iterable<CustomerResourceAssignment> assignments) {
        assignments.forEach(this::injectSystemNotes);
    }

    @Transactional
    public CustomerResourceAssignment create(
            CreateCustomerResourceAssignment create,
            UUID createdBy
    ) {
        // Takes the resource's whole timeline over all time, not just the periods around the new
        // one.
        var existingTimeline =
                find(
                        FindCustomerResourceAssignment
                                .by()
                                .resourceId(create.getResourceId())
                                .assignedAt(Range.all())
                                .build()
                );
        // Fast forward to the first assignment period which can have an end after the new start
        int  index;
        // Periods ending strictly before the new start are skipped. A period ending exactly at the
        // new start stops the scan.
        for (index = 0; index < existingTimeline.size(); index++) {
            var assignment = existingTimeline.get(index);
            if (assignment.getEndAt() == null || !assignment.getEndAt().isBefore(create.getStartAt())) {
                break;
            }
        }

        // First, check for cutting into an existing assignment.
        var current = index < existingTimeline.size() ? existingTimeline.get(index++) : null;
        // A cut happens only when the new start is strictly after current's start. Otherwise
        // current is handled by the delete and trim steps below.
        if (current != null && create.getStartAt().isAfter(current.getStartAt())) {
            // The current assignment is getting cut with the new assignment
            // update the current assignment to end at the new start
            update(
                    current,
                    new UpdateCustomerResourceAssignment(
                            null,
                            null,
                            create::getStartAt,
                            null
                    ),
                    createdBy
            );
            // Example: existing 1–10, new 4–6 gives existing 1–4 plus a remainder 6–10. An
            // open-ended existing period always leaves a remainder unless the new period is also
            // open-ended. The remainder goes straight to the repository so it does not go through
            // this reshaping again.
            if (create.getEndAt() != null && (current.getEndAt() == null || current.getEndAt().isAfter(create.getEndAt()))) {
                // The current assignment goes beyond the end of the new assignment.  Add a new assignment to
                // represent the remainder of that existing assignment
                CustomerResourceAssignment remainder = repository.create(
                        new CreateCustomerResourceAssignment(
                                current.getCustomerId(),
                                current.getResourceType(),
                                current.getResourceId(),
                                current.getNotes(),
                                create.getEndAt(),
                                current.getEndAt(),
                                false
                        ),
                        createdBy
                );
                resourceChangePublisher.created(remainder);
                systemNoteService.addNote(
                        ResourceType.CustomerResourceAssignment,
                        remainder.getId(),
                        "Created as the 'remainder' of the previous assignment period which is being cut by the creation of a new period.",
                        createdBy
                );
            }

            // Moves on to the first period after the one that was cut.
            current = index < existingTimeline.size() ? existingTimeline.get(index++) : null;
        }

        // Next delete assignments that we completely overlap
        while (current != null && (create.getEndAt() == null || (current.getEndAt() != null && !current.getEndAt().isAfter(create.getEndAt())))) {
            // The current assignment is completely overlapped by the new assignment.
            delete(current, createdBy);

            // The loop runs while the new period is open-ended, or while current ends at or
            // before the new end. With an open end it uses up the whole timeline, so the trim step
            // never compares against a null new end.
            current = index < existingTimeline.size() ? existingTimeline.get(index++) : null;
        }

        // We have already removed all existing assignments (or cut one existing assignment)
        // we just need to check if current overlaps with the New assignment.
        if (current != null && current.getStartAt().isBefore(create.getEndAt())) {
            // The current assignment starts before the new assignment ends
            // update the current assignment to start at the new end
            update(
                    current,
                    new UpdateCustomerResourceAssignment(
                            null,
                            create.getEndAt(),
                            null,
                            create.getAllowHistoricalOverride()
                    ),
                    createdBy
            );
        }

        // The new period is inserted only after its neighbours are cut, deleted or trimmed. All of
        // it runs in this method's transaction.
        var result = repository.create(create, createdBy);
        resourceChangePublisher.created(result);
        systemNoteService.addNote(
                ResourceType.CustomerResourceAssignment,
                result.getId(),
                create.toSysNote(),
                createdBy
        );

        return result;
    }

    @Transactional
    public CustomerResourceAssignment update(
            CustomerResourceAssignment existing,
            UpdateCustomerResourceAssignment update,
            UUID updatedBy
    ) {
        // An empty update returns the input as it is, with no event and no note.
        if (update.isEmpty()) {
            return existing;
        }

        // we need to make sure that updated start/end timestamps will not set this to overlap with it's peers
        if (existing.getDeletedAt() != null) {
            // Soft-deleted periods are never updated.
            throw new IllegalArgumentException("Can not update after deletion.");
        }

        var existingTimeline =
                find(
                        FindCustomerResourceAssignment
                                .by()
                                .resourceId(existing.getResourceId())
                                .assignedAt(Range.all())
                                .build()
                );
        // indexOf relies on equals. The period must be in its resource's timeline, and its
        // neighbours are at index ±1.
        int existingIndex = existingTimeline.indexOf(existing);
        if (existingIndex < 0) {
            throw new IllegalStateException("Invalid existing for update: " + existing);
        }
        var priorPeriod = existingIndex > 0 ? existingTimeline.get(existingIndex - 1) : null;
        var nextPeriod  = existingIndex < (existingTimeline.size() - 1) ? existingTimeline.get(existingIndex + 1) : null;

        if (update.getStartAt() != null && priorPeriod != null) {
            // The new start must not be earlier than the prior period's end; equal is allowed. An
            // open-ended prior period rejects any start change.
            if (priorPeriod.getEndAt() == null || priorPeriod.getEndAt().isAfter(update.getStartAt())) {
                throw new IllegalArgumentException(
                        "Invalid startAt.  Can not update start to a time " +
                        "before the prior period ended."
                                          );
            }
        }

        // getEndAt is a supplier. A null supplier leaves the end unchanged, and a supplier that
        // returns null means open-ended. An open end is rejected whenever a next period exists.
        if (
                update.getEndAt() != null && nextPeriod != null
                && (update.getEndAt().get() == null || update.getEndAt().get().isAfter(nextPeriod.getStartAt()))
        ) {
            throw new IllegalArgumentException(
                    "Invalid endAt.  Can not update end to a time " +
                    "after the nest period starts."
                                      );
        }

        var result = repository.update(existing, update);
        // The event carries both the old and the new state.
        resourceChangePublisher.updated(existing, result);
        systemNoteService.addNote(
                ResourceType.CustomerResourceAssignment,
                result.getId(),
                update.toSysNote(existing),
                updatedBy
        );

        return result;
    }

    @Transactional
    public void delete(
            CustomerResourceAssignment existing,
            UUID deletedBy
    ) {
        // Soft delete through the repository. The event gets the period before and after deletedAt
        // was set.
        var deleted = repository.delete(existing, deletedBy);
        resourceChangePublisher.deleted(existing, deleted);
        systemNoteService.addNote(
                ResourceType.CustomerResourceAssignment,
                deleted.getId(),
                "Marked as deleted.",
                deletedBy
        );
    }

}

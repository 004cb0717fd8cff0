/*
 * Reads and writes customers while keeping their two derived properties in step with the
 * assignment and profile tables. Every read, and the result of every write, goes through
 * injectDerived, which loads the current Customer-type assignments and the profile assignments for
 * a whole batch at once and sets them on the instances. A customer's parent lives only in
 * Customer-type assignments, so setting or removing a parent, or dropping it at deletion, means
 * creating or ending assignments. Create publishes a created event; update and delete publish the
 * state before and after.
 */
package io.taltenor.customer.domain.customer;

import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.assignment.UpdateCustomerResourceAssignment;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.customerprofile.FindCustomerProfile;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignment;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignmentService;
import io.taltenor.messaging.resource.change.ResourceChangePublisher;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Customers with their derived properties: every read fills parentCustomerId (the customerId of
 * the customer's current Customer-type assignment) and enabledProfiles (the profiles assigned to
 * the customer).
 */
@Service
public class CustomerService {

    private static final String PARENT_NOTES = "Parent customer set through a customer update";

    private final CustomerRepository repository;
    private final CustomerResourceAssignmentService assignmentService;
    private final CustomerProfileAssignmentService profileAssignmentService;
    private final CustomerProfileService profileService;
    private final ResourceChangePublisher resourceChangePublisher;

    public CustomerService(
            CustomerRepository repository,
            CustomerResourceAssignmentService assignmentService,
            CustomerProfileAssignmentService profileAssignmentService,
            CustomerProfileService profileService,
            ResourceChangePublisher resourceChangePublisher
    ) {
        this.repository = repository;
        this.assignmentService = assignmentService;
        this.profileAssignmentService = profileAssignmentService;
        this.profileService = profileService;
        this.resourceChangePublisher = resourceChangePublisher;
    }

    public Page<Customer> find(FindCustomer find, WhereClause authConstraints, Pageable pageable) {
        var page = repository.find(find, authConstraints, pageable);
        // The page content is filled in place, so the returned page holds the same, now filled,
        // instances.
        injectDerived(page.getContent());
        return page;
    }

    public Set<Customer> find(FindCustomer find) {
        var customers = List.copyOf(repository.find(find));
        injectDerived(customers);
        // a new set, since the hashed one was built before the derived properties were filled
        return new LinkedHashSet<>(customers);
    }

    public Optional<Customer> get(UUID id) {
        // An empty Optional skips injectDerived, so an unknown id costs no assignment queries.
        return repository.getById(id).map(this::injectDerived);
    }

    public Customer getById(UUID id) {
        return get(id).orElseThrow(() -> new ResourceNotFoundException(id));
    }

    @Transactional
    public Customer create(CreateCustomer create, UUID createdBy) {
        // A new customer has no assignments yet, so this sets a null parent and an empty profile
        // set before the created event goes out.
        var created = injectDerived(repository.create(create, createdBy));
        resourceChangePublisher.created(created);
        return created;
    }

    /**
     * A new parent is a new Customer-type assignment starting now, which ends the current one; a
     * removed parent ends the current assignment now.
     */
    @Transactional
    public Customer update(Customer existing, UpdateCustomer update, UUID updatedBy) {
        if (update.isEmpty()) {
            return existing;
        }
        // The parent is the only change this method applies. get() may yield null, which asks for
        // the parent to be removed.
        final UUID parentCustomerId = update.getParentCustomerId().get();
        // Setting the parent the customer already has returns existing unchanged, with no write
        // and no updated event.
        if (Objects.equals(parentCustomerId, existing.getParentCustomerId())) {
            return existing;
        }
        if (parentCustomerId == null) {
            endParentAssignments(existing.getId(), updatedBy);
        } else {
            assignmentService.create(new CreateCustomerResourceAssignment(parentCustomerId, ResourceType.Customer,
                    existing.getId(), PARENT_NOTES, Instant.now(), null, true), updatedBy);
        }
        // The customer is re-read rather than patched, so parentCustomerId reflects the
        // assignments as they now stand.
        var updated = getById(existing.getId());
        resourceChangePublisher.updated(existing, updated);
        return updated;
    }

    @Transactional
    public Customer delete(Customer existing, UUID deletedBy) {
        // soft delete; the DELETED event lets listeners cancel the customer's running executions.
        // The customer's place beneath its parent ends with it, so the parent can become a leaf again.
        endParentAssignments(existing.getId(), deletedBy);
        // Derived after the ending. For example, an assignment ended at instant T covers [startAt,
        // T), and the later read at or after T falls outside it, so the deleted customer comes
        // back with a null parent.
        var deleted = injectDerived(repository.delete(existing, deletedBy));
        resourceChangePublisher.deleted(existing, deleted);
        return deleted;
    }

    /** Ends now the customer's current place beneath a parent. */
    private void endParentAssignments(UUID customerId, UUID by) {
        // One instant is shared by every assignment ended in this call, so they all close at the
        // same time.
        final Instant now = Instant.now();
        // With no assignedAt filter, only periods active now and not deleted are found; if none
        // are found, nothing is written.
        assignmentService.find(FindCustomerResourceAssignment.by()
                        .resourceId(customerId)
                        .resourceType(ResourceType.Customer)
                        .build())
                .forEach(assignment -> assignmentService.update(
                        assignment, UpdateCustomerResourceAssignment.builder().endAt(() -> now).build(), by));
    }

    private Customer injectDerived(Customer customer) {
        injectDerived(List.of(customer));
        return customer;
    }

    private void injectDerived(Collection<Customer> customers) {
        // An empty batch returns before any query, so no lookup runs with an empty id set.
        if (customers.isEmpty()) {
            return;
        }
        final Set<UUID> ids = customers.stream().map(Customer::getId).collect(Collectors.toSet());

        // The list is sorted by startAt, so the latest current assignment wins.
        final Map<UUID, UUID> parentByCustomer = new HashMap<>();
        assignmentService.find(FindCustomerResourceAssignment.by()
                        .resourceIds(ids)
                        .resourceType(ResourceType.Customer)
                        .build())
                .forEach(assignment -> parentByCustomer.put(assignment.getResourceId(), assignment.getCustomerId()));

        // Profile ids are grouped into a set per customer, so a profile assigned twice to one
        // customer appears once.
        final Map<UUID, Set<UUID>> profileIdsByCustomer = profileAssignmentService.findByCustomerIds(ids).stream()
                .collect(Collectors.groupingBy(CustomerProfileAssignment::getCustomerId,
                        Collectors.mapping(CustomerProfileAssignment::getCustomerProfileId, Collectors.toSet())));
        // The profile lookup is skipped when no customer in the batch has a profile assignment;
        // otherwise it fetches every referenced profile in one query.
        final Map<UUID, CustomerProfile> profiles = profileIdsByCustomer.isEmpty() ? Map.of()
                : profileService.find(FindCustomerProfile.by()
                                .ids(profileIdsByCustomer.values().stream().flatMap(Set::stream).collect(Collectors.toSet()))
                                .build())
                        .stream()
                        .collect(Collectors.toMap(CustomerProfile::getId, Function.identity()));

        // Customers without a current parent assignment get null, and those without profile
        // assignments get an empty set, never null. Profile ids missing from the lookup result are
        // dropped. For example, customer A with no assignments and customer B with p1 and p2 give
        // A an empty set and B {p1, p2}.
        customers.forEach(customer -> {
            customer.setParentCustomerId(parentByCustomer.get(customer.getId()));
            customer.setEnabledProfiles(profileIdsByCustomer.getOrDefault(customer.getId(), Set.of()).stream()
                    .map(profiles::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toUnmodifiableSet()));
        });
    }
}

package io.taltenor.customer.domain.customerprofileassignment;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which customer profiles are enabled on which customers (Customer.enabledProfiles).
 */
@Service
public class CustomerProfileAssignmentService {

    private final CustomerProfileAssignmentRepository repository;

    public CustomerProfileAssignmentService(CustomerProfileAssignmentRepository repository) {
        this.repository = repository;
    }

    /**
     * The live assignment of this profile to this customer, created when there is none.
     */
    @Transactional
    public CustomerProfileAssignment getOrCreate(UUID customerId, UUID customerProfileId, UUID createdBy) {
        return repository.findLive(List.of(customerId), customerProfileId).stream()
                .findFirst()
                .orElseGet(() -> repository.create(customerId, customerProfileId, createdBy));
    }

    public Set<CustomerProfileAssignment> findByCustomerIds(Collection<UUID> customerIds) {
        return customerIds.isEmpty() ? Set.of() : repository.findLive(customerIds, null);
    }
}

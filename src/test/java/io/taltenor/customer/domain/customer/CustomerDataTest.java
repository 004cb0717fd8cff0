/*
 * Runs the customer, resource-assignment, profile, profile-assignment, system-note and signup
 * services with their repositories in a minimal Spring context that has a real datasource and
 * transactions. Each test writes through a service and reads back through its find, get and paged
 * find methods. Tests use random names and ids so they do not depend on each other or on leftover
 * rows. The assignment-request test needs no Spring beans and runs the Bean Validation rules on
 * the request object itself.
 */
package io.taltenor.customer.domain.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;

import com.google.common.collect.Range;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentRepository;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.taltenor.customer.domain.customerprofile.CustomerProfileRepository;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService.CustomerProfileType;
import io.taltenor.customer.domain.customerprofile.FindCustomerProfile;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignmentRepository;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignmentService;
import io.taltenor.customer.domain.signup.FindSignup;
import io.taltenor.customer.domain.signup.SignupRepository;
import io.taltenor.customer.domain.signup.SignupService;
import io.taltenor.customer.domain.signup.UpdateSignup;
import io.taltenor.customer.domain.sysnotes.SystemNoteRepository;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.messaging.resource.change.ResourceChangePublisher;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.sql.init.SqlInitializationAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The project's services against the local PostgreSQL, with the tables of schema.sql applied by
 * Spring's SQL init.
 */
@SpringBootTest(classes = {
        CustomerDataTest.Beans.class,
        CustomerService.class, CustomerRepository.class,
        CustomerResourceAssignmentService.class, CustomerResourceAssignmentRepository.class,
        CustomerProfileService.class, CustomerProfileRepository.class,
        CustomerProfileAssignmentService.class, CustomerProfileAssignmentRepository.class,
        SystemNoteService.class, SystemNoteRepository.class,
        SignupService.class, SignupRepository.class })
class CustomerDataTest {

    // Imports only the datasource, SQL-init, transaction-manager and transaction
    // auto-configurations, so the listed services get a database and transactions without the rest
    // of the application context.
    @Configuration
    @ImportAutoConfiguration({ DataSourceAutoConfiguration.class, SqlInitializationAutoConfiguration.class,
            DataSourceTransactionManagerAutoConfiguration.class, TransactionAutoConfiguration.class })
    static class Beans {
        // Registers a trace-id Supplier<String> bean that returns a constant value, so no test
        // depends on trace ids.
        @Bean
        Supplier<String> traceIdSupplier() {
            return () -> "";
        }
    }

    // One random acting-user id, shared by every create, update and delete call in this class.
    private static final UUID USER = UUID.randomUUID();

    // Mocking the publisher means no message broker is needed, and the delete step can verify the
    // deleted notification.
    @MockitoBean
    ResourceChangePublisher publisher;
    @Autowired
    CustomerService customers;
    @Autowired
    CustomerResourceAssignmentService assignments;
    @Autowired
    CustomerProfileService profiles;
    @Autowired
    CustomerProfileAssignmentService profileAssignments;
    @Autowired
    SignupService signups;

    @Test
    void customerCarriesParentAndProfilesThroughUpdateAndSoftDelete() {
        // The random suffix makes the name lookups below match only this run's child, even if
        // customers from earlier runs remain in the database.
        String name = "child-" + UUID.randomUUID();
        Customer parent = customers.create(new CreateCustomer("parent-" + UUID.randomUUID(), "notes"), USER);
        Customer child = customers.create(new CreateCustomer(name, null), USER);
        assertThat(child.getParentCustomerId()).isNull();
        assertThat(child.getCreatedAt()).isNotNull();
        // Linking the two customers through a Customer-type resource assignment is what later
        // makes getById report the parent on the child.
        assignments.create(new CreateCustomerResourceAssignment(parent.getId(), ResourceType.Customer, child.getId(),
                "sub-customer", Instant.now(), null, false), USER);

        // The profile row is looked up by name, and fromId must map its id to the matching enum
        // constant.
        CustomerProfile profile = profiles.find(FindCustomerProfile.by().name("Enterprise-Parent-Billing").build())
                .iterator().next();
        assertThat(CustomerProfileType.fromId(profile.getId())).isEqualTo(CustomerProfileType.ENTERPRISE_PARENT_BILLING);
        // getOrCreate must be idempotent: the second call for the same customer and profile
        // returns the assignment with the same id.
        var enabled = profileAssignments.getOrCreate(parent.getId(), profile.getId(), USER);
        assertThat(profileAssignments.getOrCreate(parent.getId(), profile.getId(), USER).getId()).isEqualTo(enabled.getId());

        assertThat(customers.getById(child.getId()).getParentCustomerId()).isEqualTo(parent.getId());
        assertThat(customers.getById(parent.getId()).getEnabledProfiles()).containsExactly(profile);
        assertThat(customers.find(FindCustomer.by().name(name).build())).extracting(Customer::getId).containsExactly(child.getId());
        assertThat(customers.find(FindCustomer.by().parentCustomerId(parent.getId()).build()))
                .singleElement().satisfies(c -> {
                    assertThat(c.getId()).isEqualTo(child.getId());
                    assertThat(c.getParentCustomerId()).isEqualTo(parent.getId());
                });
        // Two ids in the filter, a page size of 1, sorted by name: the total is 2, and "child-…"
        // sorts before "parent-…" ('c' before 'p'), so the only element on page 0 is the child.
        var page = customers.find(FindCustomer.by().id(parent.getId()).id(child.getId()).build(), null,
                PageRequest.of(0, 1, Sort.by("name")));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).extracting(Customer::getId).containsExactly(child.getId());

        // removing the parent ends the Customer assignment, setting it again starts a new one
        Customer orphan = customers.update(customers.getById(child.getId()),
                UpdateCustomer.builder().parentCustomerId(() -> null).build(), USER);
        // Passing a Supplier that returns null clears the parent, and the parent-id search then
        // finds nothing.
        assertThat(orphan.getParentCustomerId()).isNull();
        assertThat(customers.find(FindCustomer.by().parentCustomerId(parent.getId()).build())).isEmpty();
        // A Supplier that returns the parent's id sets the link again, which starts a new Customer
        // assignment.
        Customer adopted = customers.update(orphan, UpdateCustomer.builder().parentCustomerId(parent::getId).build(), USER);
        assertThat(customers.getById(adopted.getId()).getParentCustomerId()).isEqualTo(parent.getId());

        // Delete is a soft delete and notifies the publisher with two Customer arguments.
        customers.delete(adopted, USER);
        verify(publisher).deleted(any(Customer.class), any(Customer.class));
        // The default find hides deleted customers, deleted(true) returns the row again, and
        // getById still loads it with isDeleted set.
        assertThat(customers.find(FindCustomer.by().name(name).build())).isEmpty();
        assertThat(customers.find(FindCustomer.by().name(name).deleted(true).build())).hasSize(1);
        assertThat(customers.getById(child.getId()).isDeleted()).isTrue();
    }

    @Test
    void assignmentTimelineKeepsOneCurrentPeriod() {
        // Random customer and resource ids are enough here: the test needs no customer row and
        // only works through the assignment timeline.
        UUID customerId = UUID.randomUUID();
        UUID resourceId = UUID.randomUUID();
        Instant now = Instant.now();
        // The first period starts two hours ago with no end; the final true allows a start in the
        // past.
        var first = assignments.create(new CreateCustomerResourceAssignment(customerId, ResourceType.NetworkGroup,
                resourceId, "first", now.minus(Duration.ofHours(2)), null, true), USER);
        // Creating a second open period one hour ago for the same resource closes the first one,
        // whose endAt becomes the second's startAt.
        var second = assignments.create(new CreateCustomerResourceAssignment(customerId, ResourceType.NetworkGroup,
                resourceId, "second", now.minus(Duration.ofHours(1)), null, true), USER);

        // Without assignedAt the find returns only the current period; with Range.all() it returns
        // every period in start order.
        var current = FindCustomerResourceAssignment.by().resourceId(resourceId).build();
        var timeline = FindCustomerResourceAssignment.by().resourceId(resourceId).assignedAt(Range.all()).build();
        assertThat(assignments.find(current)).extracting(CustomerResourceAssignment::getId).containsExactly(second.getId());
        assertThat(assignments.find(timeline)).extracting(CustomerResourceAssignment::getId)
                .containsExactly(first.getId(), second.getId());
        assertThat(assignments.get(first.getId()).orElseThrow().getEndAt()).isEqualTo(second.getStartAt());
        // The window from 100 to 90 minutes ago falls inside the first period (from -120 to -60
        // minutes), so only the first matches.
        assertThat(assignments.find(FindCustomerResourceAssignment.by().resourceId(resourceId)
                .assignedAt(Range.closed(now.minus(Duration.ofMinutes(100)), now.minus(Duration.ofMinutes(90)))).build()))
                .extracting(CustomerResourceAssignment::getId).containsExactly(first.getId());
        // Page index 1 with size 1, sorted by startAt, skips the first period and holds the
        // second, while the total still counts both.
        var page = assignments.find(timeline, null, PageRequest.of(1, 1, Sort.by("startAt")));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).extracting(CustomerResourceAssignment::getId).containsExactly(second.getId());

        // Deleting the current period leaves the first one ended, so nothing is current and the
        // timeline holds only the first.
        assignments.delete(second, USER);
        assertThat(assignments.find(current)).isEmpty();
        assertThat(assignments.find(timeline)).extracting(CustomerResourceAssignment::getId).containsExactly(first.getId());

        // a new period ending where the one it covers ends takes its place
        var covering = assignments.create(new CreateCustomerResourceAssignment(customerId, ResourceType.NetworkGroup,
                resourceId, "covering", now.minus(Duration.ofHours(3)), assignments.get(first.getId()).orElseThrow().getEndAt(),
                true), USER);
        // The covering period runs from three hours ago to the first's end and so replaces the
        // first in the timeline.
        assertThat(assignments.find(timeline)).extracting(CustomerResourceAssignment::getId).containsExactly(covering.getId());
    }

    @Test
    void assignmentRequestMustEndAfterItStartsAndStartAheadUnlessHistoryIsIntended() {
        // A plain validator with no Spring beans evaluates only the request's own property-level
        // rules.
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        Instant now = Instant.now();
        // Ends one hour before it starts; the null final argument leaves the historical override
        // unset.
        var inverted = new CreateCustomerResourceAssignment(UUID.randomUUID(), ResourceType.NetworkGroup, UUID.randomUUID(),
                "inverted", now.plus(Duration.ofHours(2)), now.plus(Duration.ofHours(1)), null);
        // Starts an hour in the past with no end and no override, which breaks only the history
        // rule.
        var historical = inverted.toBuilder().startAt(now.minus(Duration.ofHours(1))).endAt(null).build();

        // the request's own two rules; the class-level checks need the service's beans
        assertThat(validator.validateProperty(inverted, "validDateOrder")).extracting(ConstraintViolation::getMessage)
                .containsExactly("Invalid endAt value.  Can not end before start.");
        assertThat(validator.validateProperty(historical, "validOverride")).extracting(ConstraintViolation::getMessage)
                .singleElement().asString().startsWith("Historical start and/or end times not permitted");
        // The same historical request passes once allowHistoricalOverride is true.
        assertThat(validator.validateProperty(historical.toBuilder().allowHistoricalOverride(true).build(), "validOverride")).isEmpty();
        // The inverted request starts in the future, so the history rule has nothing to object to.
        assertThat(validator.validateProperty(inverted, "validOverride")).isEmpty();
    }

    @Test
    void signupFindsUpdatesAndSoftDeletes() {
        String label = "label-" + UUID.randomUUID();
        // Creates a signup with a label and an e-mail address on behalf of USER.
        var signup = signups.create(label, "admin@example.com", USER);
        UUID customerId = UUID.randomUUID();
        // The update sets only customerId; the read that follows checks that the label is
        // unchanged.
        var updated = signups.update(signup, UpdateSignup.builder().customerId(customerId).build());
        assertThat(updated.getCustomerId()).isEqualTo(customerId);
        assertThat(signups.get(signup.getId()).orElseThrow().getLabel()).isEqualTo(label);

        var byCustomer = FindSignup.by().customerId(customerId).build();
        // The paged find with a page of 10 must return exactly this signup for the random customer
        // id.
        assertThat(signups.find(byCustomer, null, PageRequest.of(0, 10)).getContent())
                .extracting(s -> s.getId()).containsExactly(signup.getId());

        // Soft delete: the default find hides the signup, and deleted(true) still returns it.
        signups.delete(updated);
        assertThat(signups.find(byCustomer)).isEmpty();
        assertThat(signups.find(FindSignup.by().customerId(customerId).deleted(true).build())).hasSize(1);
    }
}

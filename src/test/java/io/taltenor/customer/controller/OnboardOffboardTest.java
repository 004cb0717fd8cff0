/*
 * Tests onboarding and offboarding of sub-customers over HTTP and inspects the process executions
 * they return. Each test builds its parent with parent() and gets a token from token() whose
 * grants sit on "customer:<parent>". executionOf turns each onboard or offboard answer into
 * execution JSON, and step() picks steps out of it by name. The checks then go back to
 * CustomerService to read the child's parent link and deleted flag. Random tags keep names and
 * labels unique between tests.
 */
package io.taltenor.customer.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.RunningServiceTest;
import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.CreateCustomer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.customerprofile.FindCustomerProfile;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignmentService;
import io.taltenor.customer.process.SignupAuthAndIdentitySupportService;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 3 and 4: onboarding a sub-customer and offboarding it, through the running service. No endpoint
 * creates a root customer, so each test makes its parent through the project's services: the customer,
 * its organization (as signup makes it, without a realm) and the profiles enabled on it.
 */
class OnboardOffboardTest extends RunningServiceTest {

    /**
     * The acting user for every service-layer creation; no token is made for it.
     */
    private static final UUID ADMIN = UUID.randomUUID();

    @Autowired CustomerService customers;
    @Autowired CustomerResourceAssignmentService assignments;
    @Autowired CustomerProfileService profiles;
    @Autowired CustomerProfileAssignmentService profileAssignments;
    @Autowired SignupAuthAndIdentitySupportService identity;

    @Test
    void onboardCreatesTheSubCustomerWithItsNetwork() throws Exception {
        UUID parent = parent("customer-connect");
        String token = token(parent);
        Map<String, Object> request = onboardRequest("customer-connect", "Sub " + tag());
        // validate is expected to report no errors before the same request is sent for real.
        assertThat(validate("POST", "/customers/" + parent + "/onboard", token, request)).isEmpty();

        JsonNode execution = executionOf(onboard(parent, token, request), token);
        assertThat(execution.get("status").asText()).isEqualTo("SUCCESS");
        JsonNode network = step(execution, "Create Network Group").get("subprocess");
        assertThat(network.get("name").asText()).isEqualTo("Create Customer Network Group and Network");
        assertThat(network.get("status").asText()).isEqualTo("SUCCESS");
        // The execution's resourceId is the id of the new child customer.
        var child = customers.getById(UUID.fromString(execution.get("resourceId").asText()));
        assertThat(child.getParentCustomerId()).isEqualTo(parent);
    }

    @Test
    void offboardRemovesTheSubCustomerAndItsFeatures() throws Exception {
        UUID parent = parent("customer-connect");
        String token = token(parent);
        UUID child = UUID.fromString(executionOf(onboard(parent, token, onboardRequest("customer-connect", "Sub " + tag())), token)
                .get("resourceId").asText());

        JsonNode execution = executionOf(call("PUT", "/customers/" + parent + "/offboard/" + child, token, null), token);
        assertThat(execution.get("status").asText()).isEqualTo("SUCCESS");
        assertThat(step(execution, "Delete Customer Connect").at("/subprocess/name").asText()).isEqualTo("Remove Feature");
        assertThat(step(execution, "Delete Networks").at("/subprocess/status").asText()).isEqualTo("SUCCESS");
        assertThat(customers.getById(child).isDeleted()).isTrue();
        // its place beneath the parent ended with it
        assertThat(customers.getById(child).getParentCustomerId()).isNull();
    }

    @Test
    void onboardRequestsWithMistakesAreAnsweredWithTheirErrors() {
        UUID parent = parent("customer-connect");
        String token = token(parent);
        // Five fields, four of them faulty: an empty name, a label starting with "-", an unknown
        // identity provider and an admin address that is not an email. The list error is reported
        // at its index, "$.adminUsers[0]", and the real POST then answers 400 with the same four
        // errors.
        Map<String, Object> bad = Map.of("profileName", "customer-connect", "name", "", "label", "-bad",
                "identityProviders", List.of("no-such-provider"), "adminUsers", List.of("not-an-address"));
        assertThat(validate("POST", "/customers/" + parent + "/onboard", token, bad).findValuesAsText("path"))
                .containsExactlyInAnyOrder("$.name", "$.label", "$.identityProviders", "$.adminUsers[0]");
        Answer refused = call("POST", "/customers/" + parent + "/onboard", token, bad);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().get("errors")).hasSize(4);

        // The parent has only customer-connect enabled, and frontdoorVersion 3 is out of range, so
        // both messages come back together rather than only the first.
        Map<String, Object> notEnabled = onboardRequest("frontdoor", "Sub " + tag());
        // onboardRequest returns a mutable HashMap, so put can replace profileData.
        notEnabled.put("profileData", Map.of("frontdoorVersion", 3));
        assertThat(validate("POST", "/customers/" + parent + "/onboard", token, notEnabled).findValuesAsText("message")).containsExactlyInAnyOrder(
                "Customer does not support this profile", "frontdoorVersion must be 1 or 2, got: 3");
    }

    @Test
    void aFailedOnboardIsRolledBackByOffboarding() throws Exception {
        // a parent billing profile on a parent without a billing account: the billing step fails
        UUID parent = parent("enterprise-parent-billing");
        String token = token(parent);
        JsonNode onboard = executionOf(onboard(parent, token, onboardRequest("enterprise-parent-billing", "Sub " + tag())), token);
        assertThat(onboard.get("status").asText()).isEqualTo("FAILED");
        assertThat(step(onboard, "Setup Customer Billing").get("error").asText()).contains("does not have a billing account");

        UUID child = UUID.fromString(onboard.get("resourceId").asText());
        // Polls every 300 ms for up to 30 s because the child's deletion is expected some time
        // after the execution reports FAILED. The loop ends on deletion or at the deadline, and
        // the assertion below tells which.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!customers.getById(child).isDeleted() && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
        }
        // only the offboard process deletes a customer, at its last step
        assertThat(customers.getById(child).isDeleted()).isTrue();
    }

    @Test
    void offboardRefusesUnknownForeignAndNonLeafCustomers() {
        UUID parent = parent("customer-connect");
        UUID other = parent("customer-connect");
        // The child is made by the services and tied to the parent only by a Customer resource
        // assignment; it is never onboarded.
        UUID child = customers.create(new CreateCustomer("Child " + tag(), "test sub-customer"), ADMIN).getId();
        assignments.create(new CreateCustomerResourceAssignment(parent, ResourceType.Customer, child, "test",
                Instant.now(), null, false), ADMIN);
        String token = token(parent);

        // An unknown child id is refused with 403.
        assertThat(call("POST", "/customers/" + parent + "/offboard/" + UUID.randomUUID(), token, null).status()).isEqualTo(403);
        // The caller's grants are on parent, but the path names other, and the child is not under
        // other, so this is a 400 with that detail.
        Answer foreign = call("POST", "/customers/" + other + "/offboard/" + child, token, null);
        assertThat(foreign.status()).isEqualTo(400);
        assertThat(foreign.json().get("detail").asText()).isEqualTo(child + " not a sub-customer of " + other);
        // Without a child id the parent itself is checked, and it breaks both rules: it has a
        // child and no parent of its own.
        assertThat(call("PUT", "/customers/" + parent + "/offboard", token, null).json().findValuesAsText("message"))
                .containsExactlyInAnyOrder("customer has customers beneath it", "customer has no parent customer");
    }

    /**
     * Builds a root customer, an organization made with a null third argument, an Organization
     * assignment linking them, and the named profile enabled. iterator().next() throws
     * NoSuchElementException if no profile has that name.
     */
    private UUID parent(String profileName) {
        String tag = tag();
        UUID id = customers.create(new CreateCustomer("Parent " + tag, "test root customer"), ADMIN).getId();
        UUID organizationId = identity.createOrganization("Parent " + tag, "parent-" + tag, null).getId();
        assignments.create(new CreateCustomerResourceAssignment(id, ResourceType.Organization, organizationId, "test",
                Instant.now(), null, false), ADMIN);
        profileAssignments.getOrCreate(id, profiles.find(FindCustomerProfile.by().name(profileName).build())
                .iterator().next().getId(), ADMIN);
        return id;
    }

    /** Grants to onboard under the parent, offboard its children, read their executions and use the profiles. */
    private static String token(UUID parent) {
        // Every grant is scoped to this parent's path except profile read, which is unscoped.
        String path = "customer:" + parent;
        return userToken(null, List.of(
                grant("customer-resource-assignment", "create-customer-resource-type", path),
                grant("customer-resource-assignment", "delete-customer-resource-type", path),
                grant("execution", "read", path),
                grant("customer-profile", "read", null)));
    }

    /**
     * Returns the first eight characters of a random UUID, i.e. its first hex group.
     */
    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * For "Sub 1a2b3c4d" the label is "sub-1a2b3c4d" and the admin is
     * "admin@Sub-1a2b3c4d.example". A mutable HashMap is returned so that callers can change
     * entries.
     */
    private static Map<String, Object> onboardRequest(String profileName, String name) {
        return new HashMap<>(Map.of("profileName", profileName, "name", name,
                "label", name.toLowerCase().replace(' ', '-'), "identityProviders", List.of("Username-Password-Authentication"),
                "adminUsers", List.of("admin@" + name.replace(' ', '-') + ".example"),
                "profileData", Map.of("provider", "AWS", "region", "us-east-1")));
    }

    private Answer onboard(UUID parent, String token, Map<String, Object> request) {
        return call("POST", "/customers/" + parent + "/onboard", token, request);
    }

    private static JsonNode step(JsonNode execution, String name) {
        // at() returns a missing node when the path is absent, and iterating it yields nothing, so
        // a missing steps array also ends in the AssertionError. The first step with an exactly
        // equal name wins, and the error message includes the whole execution.
        for (JsonNode step : execution.at("/meta/processData/steps")) {
            if (step.get("name").asText().equals(name)) {
                return step;
            }
        }
        throw new AssertionError("no step " + name + " in " + execution);
    }
}

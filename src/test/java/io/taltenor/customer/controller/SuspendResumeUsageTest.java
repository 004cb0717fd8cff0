/*
 * Tests suspend, resume and the usage report through the running service. onboard(n) makes a
 * parent with the customer-connect profile and onboards its child over HTTP. It then raises the
 * child's network-group limit and adds networks through NetworkClient until n are provisioned. The
 * tests call the endpoints with one shared token, wait on each execution with executionOf, and
 * read network statuses back as a set. assignment() finds the resource ids that onboarding linked
 * to the customer, such as its network group, billing account and organization.
 */
package io.taltenor.customer.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.RunningServiceTest;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.CreateCustomer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService.CustomerProfileType;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignmentService;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.Status;
import io.taltenor.standin.BillingStandIn;
import io.taltenor.standin.StandIn;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Suspend, resume and the usage report through the running service. A parent customer is made by the
 * project's services (no endpoint creates one); its self-service sub-customer is onboarded over HTTP and
 * given more networks in its group by the project's core client.
 */
class SuspendResumeUsageTest extends RunningServiceTest {

    /**
     * The acting user for customers and profiles created through the services.
     */
    private static final UUID USER = UUID.randomUUID();

    @Autowired
    CustomerService customers;
    @Autowired
    CustomerProfileAssignmentService profileAssignments;
    @Autowired
    CustomerResourceAssignmentService assignments;
    @Autowired
    EntitlementService entitlements;
    @Autowired
    NetworkClient networks;

    /**
     * Every grant has a null path, so none is tied to one customer; a new token is built for each
     * test instance.
     */
    private final String token = userToken(null, List.of(grant("customer", "update-suspend", null),
            grant("customer", "update-resume", null), grant("customer", "read", null), grant("execution", "read", null),
            grant("customer-resource-assignment", "create-customer-resource-type", null), grant("customer-profile", "read", null)));

    /**
     * The parent, the onboarded child and the child's NetworkGroup id.
     */
    private record Onboarded(UUID parent, UUID id, UUID group) { }

    @Test
    void suspendStopsEveryNetworkOfTheGroup() {
        Onboarded customer = onboard(2);
        JsonNode execution = executionOf(call("PUT", "/customers/" + customer.id() + "/suspend", token, null), token);
        assertThat(execution.get("status").asText()).isEqualTo("SUCCESS");
        // The second step's parallelSteps are expected to hold two entries, matching the two
        // networks.
        assertThat(execution.at("/meta/processData/steps/1/parallelSteps")).hasSize(2);
        // statuses returns a Set, so containsExactly(SUSPENDED) means every network in the group
        // is SUSPENDED.
        assertThat(statuses(customer.group())).containsExactly(Status.SUSPENDED);
    }

    @Test
    void resumeIsRefusedUnpaidAndRestartsTheNetworksOnAPaidSubscription() {
        Onboarded customer = onboard(2);
        // Suspend is sent as a POST here and as a PUT elsewhere; the execution is awaited either
        // way.
        executionOf(call("POST", "/customers/" + customer.id() + "/suspend", token, null), token);
        // While the billing contract is unpaid, resume is refused with 403 and the networks stay
        // suspended.
        assertThat(call("POST", "/customers/" + customer.id() + "/resume", token, null).status()).isEqualTo(403);
        assertThat(statuses(customer.group())).containsExactly(Status.SUSPENDED);

        // test code alone makes the account paid: its contract becomes an active subscription of a paid plan
        ((BillingStandIn) StandIn.SERVICES.get("/billing")).contractsOf(assignment(customer.id(), ResourceType.BillingAccount))
                .forEach(contract -> contract.put("status", "ACTIVE_SUBSCRIPTION").put("productName", "teams"));
        assertThat(executionOf(call("PUT", "/customers/" + customer.id() + "/resume", token, null), token).get("status").asText())
                .isEqualTo("SUCCESS");
        assertThat(statuses(customer.group())).containsExactly(Status.PROVISIONED);

        // a user of the customer's organization resumes its own customer
        executionOf(call("PUT", "/customers/" + customer.id() + "/suspend", token, null), token);
        // This token carries no grants, only the organizationId of the customer's Organization
        // assignment. /customers/self/resume finds the customer from it and answers with the
        // customer's id, and its execution is then awaited with the shared token.
        String member = callUrl("POST", STANDIN_URL + "/auth/test/user-token", null, Map.of("grants", List.of(),
                "organizationId", assignment(customer.id(), ResourceType.Organization).toString())).json().get("token").asText();
        Answer self = call("POST", "/customers/self/resume", member, null);
        assertThat(self.json().get("id").asText()).isEqualTo(customer.id().toString());
        assertThat(executionOf(self, token).get("status").asText()).isEqualTo("SUCCESS");
        assertThat(statuses(customer.group())).containsExactly(Status.PROVISIONED);
    }

    @Test
    void usageListsTheNetworksOfTheSubCustomersPerNetworkOrPerGroup() {
        Onboarded customer = onboard(2);
        // The period runs from a day ago to an hour ahead and so covers the networks just created.
        String range = "/customers/" + customer.parent() + "/usage?startAt=" + Instant.now().minus(Duration.ofDays(1))
                + "&endAt=" + Instant.now().plus(Duration.ofHours(1));
        // Asked on the parent: there is one row per network, two here, each attributed to the
        // child with one edge router.
        JsonNode rows = call("GET", range, token, null).json().at("/_embedded/customerUsageItemList");
        assertThat(rows).hasSize(2).allSatisfy(row -> {
            assertThat(row.get("customerId").asText()).isEqualTo(customer.id().toString());
            assertThat(row.get("countTalteNorHostedEdgeRouters").asInt()).isEqualTo(1);
        });
        // hideNetworkUsage=true folds these into a single row for the group, and 1 + 1 gives 2
        // edge routers.
        assertThat(call("GET", range + "&hideNetworkUsage=true", token, null).json().at("/_embedded/customerUsageItemList"))
                .singleElement().satisfies(row -> {
                    assertThat(row.get("networkGroupId").asText()).isEqualTo(customer.group().toString());
                    assertThat(row.get("countTalteNorHostedEdgeRouters").asInt()).isEqualTo(2);
                });
    }

    @Test
    void customersWithoutTheSelfServiceSetupOrUnknownAreRefused() {
        // This customer has no profile and no onboarded setup, so suspend and resume are both
        // refused with 400.
        UUID plain = customers.create(new CreateCustomer("plain-" + UUID.randomUUID(), null), USER).getId();
        Answer suspend = call("PUT", "/customers/" + plain + "/suspend", token, null);
        assertThat(suspend.status()).isEqualTo(400);
        assertThat(suspend.json().get("detail").asText()).isEqualTo("Suspend only supported for Self-Service customers");
        assertThat(call("POST", "/customers/" + plain + "/resume", token, null).json().get("detail").asText())
                .isEqualTo("Resume only supported for Self-Service customers");

        Answer unknown = call("PUT", "/customers/" + UUID.randomUUID() + "/suspend", token, null);
        assertThat(unknown.status()).isEqualTo(403);
        // The label "suspend.id" names the id parameter of the suspend method.
        assertThat(unknown.json().at("/errors/0/label").asText()).isEqualTo("suspend.id");
        // a caller the identity service does not know has no customer of its own
        assertThat(call("POST", "/customers/self/resume", token, null).status()).isEqualTo(403);
    }

    @Test
    void usageNeedsBothEndsOfThePeriod() throws Exception {
        // Only startAt is given, so the 400 is labelled endAt.
        String path = "/customers/" + customers.create(new CreateCustomer("u-" + UUID.randomUUID(), null), USER).getId()
                + "/usage?startAt=" + Instant.now();
        Answer refused = call("GET", path, token, null);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().at("/errors/0/label").asText()).isEqualTo("endAt");
        // the nf-validate form answers the same error as a list
        assertThat(validate("GET", path, token, null)).singleElement()
                .satisfies(e -> assertThat(e.get("label").asText()).isEqualTo("endAt"));
    }

    /** A parent with the customer-connect profile and its sub-customer onboarded, with that many networks. */
    private Onboarded onboard(int networkCount) {
        // Returns once all networkCount networks in the new group report PROVISIONED, or fails
        // after 30 s.
        UUID parent = customers.create(new CreateCustomer("parent-" + UUID.randomUUID(), null), USER).getId();
        profileAssignments.getOrCreate(parent, CustomerProfileType.CUSTOMER_CONNECT.getId(), USER);
        // "c" followed by the first hex group of a UUID, so the label always starts with a letter.
        String label = "c" + UUID.randomUUID().toString().substring(0, 8);
        Answer answer = call("POST", "/customers/" + parent + "/onboard", token, Map.of("profileName", "customer-connect",
                "name", label, "label", label, "identityProviders", List.of("google-oauth2"),
                "adminUsers", List.of("admin@" + label + ".example"), "profileData", Map.of("provider", "AWS", "region", "us-east-1")));
        assertThat(executionOf(answer, token).get("status").asText()).isEqualTo("SUCCESS");
        // The onboard answer's id is the child; its NetworkGroup assignment is read only after the
        // execution succeeded.
        UUID id = UUID.fromString(answer.json().get("id").asText());
        UUID group = assignment(id, ResourceType.NetworkGroup);
        // The group's limit is raised before extra networks are created in it.
        entitlements.updateMaxNetworkCount(group, networkCount);
        // Counts the network made by onboarding as the first: for networkCount 2 the loop creates
        // one network named "<label>-2", and for 1 it creates none.
        for (int i = 2; i <= networkCount; i++) {
            networks.createV7Network(label + "-" + i, group, "AWS", "us-east-1", "small", 1, "small");
        }
        // Waits until both the count and every status match, since the new networks are created
        // before they are provisioned.
        await().atMost(Duration.ofSeconds(30)).until(() -> networks.findNetworksByNetworkGroupId(group).size() == networkCount
                && statuses(group).equals(Set.of(Status.PROVISIONED)));
        return new Onboarded(parent, id, group);
    }

    private UUID assignment(UUID customerId, ResourceType type) {
        // Returns the first resource id of that type for the customer; orElseThrow fails the test
        // if there is none.
        return assignments.find(FindCustomerResourceAssignment.by().customerId(customerId).resourceType(type).build())
                .stream().map(CustomerResourceAssignment::getResourceId).findFirst().orElseThrow();
    }

    private Set<Status> statuses(UUID group) {
        // An empty group gives an empty set, which never equals Set.of(PROVISIONED), so the await
        // keeps waiting.
        return networks.findNetworksByNetworkGroupId(group).stream().map(Network::getStatus).collect(Collectors.toSet());
    }
}

/*
 * Features are provisioned on a customer and removed again through the running service. Each
 * process is followed until it finishes, and the nf-validate answers that both endpoints rest on
 * are checked. Each test builds its own customer through customer(), which adds an organization, a
 * trial billing account and their two assignments. token() then grants provision-resource and
 * execution read scoped to that customer. validate sends the nf-validate header and expects 200
 * with the error list, and messages() collects every message in it.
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
import io.taltenor.customer.process.SignupAuthAndIdentitySupportService;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 5 and 6 through the running service: provisioning each feature on a customer and removing one,
 * each process followed through GET /executions/{id}; then the nf-validate answers both rest on.
 */
class CustomerFeatureServiceTest extends RunningServiceTest {

    /**
     * One owner for every customer this class creates, and the identity in every token it makes.
     */
    private static final UUID OWNER = UUID.randomUUID();

    @Autowired
    private CustomerService customerService;
    @Autowired
    private CustomerResourceAssignmentService assignmentService;
    @Autowired
    private SignupAuthAndIdentitySupportService identity;

    @Test
    void provisionsEachFeature() {
        UUID id = customer("Feature Co");
        String token = token(id);
        for (Map<String, Object> request : List.<Map<String, Object>>of(
                Map.of("resourceType", "NetworkGroup"),
                Map.of("resourceType", "CustomerConnect", "provider", "AWS", "region", "us-west-2"),
                Map.of("resourceType", "SoftwareAccess"),
                Map.of("resourceType", "Frontdoor", "frontdoorVersion", 2))) {
            // Only the CustomerConnect request has a provider key, so it goes to
            // /provisionResource. The others go to /provision-feature.
            String path = "/customers/" + id + (request.containsKey("provider") ? "/provisionResource" : "/provision-feature");
            assertThat(executionOf(call("POST", path, token, request), token).get("status").asText()).as("%s", request)
                    .isEqualTo("SUCCESS");
            // Validating the same request again after it succeeded gives exactly one error, so a
            // type cannot be provisioned twice.
            assertThat(messages(validate("POST", path, token, request))).containsExactly("Customer already provisioned for this resourceType");
        }
    }

    @Test
    void removesAFeature() {
        UUID id = customer("Removal Co");
        String token = token(id);
        Map<String, Object> networkGroup = Map.of("resourceType", "NetworkGroup", "provider", "AWS", "region", "us-east-1");
        JsonNode provisioned = executionOf(call("POST", "/customers/" + id + "/provision-feature", token, networkGroup), token);
        String path = "/customers/" + id + "/remove-feature";

        // send attaches a JSON body to any method, including DELETE.
        JsonNode removed = executionOf(call("DELETE", path, token, Map.of("resourceType", "NetworkGroup")), token);

        assertThat(removed.get("status").asText()).isEqualTo("SUCCESS");
        // findValuesAsText collects "status" at every depth under steps. containsOnly requires
        // every step to be SUCCESS.
        assertThat(removed.at("/meta/processData/steps").findValuesAsText("status")).containsOnly("SUCCESS");
        assertThat(callUrl("GET", STANDIN_URL + "/core/core/v2/network-groups/" + provisioned.get("resourceId").asText(),
                null, null).json().get("deletedAt").isNull()).isFalse();
        // Once removed, the same removal is refused as not provisioned.
        assertThat(messages(validate("DELETE", path, token, Map.of("resourceType", "NetworkGroup"))))
                .containsExactly("Customer not provisioned for this resourceType");
    }

    @Test
    void provisionValidationAnswersEachMistake() {
        UUID id = customer("Taken Co");
        String token = token(id);
        String path = "/customers/" + id + "/provision-feature";
        callUrl("POST", STANDIN_URL + "/customer-connect/providers", null,
                Map.of("name", "Taken Co", "networkId", UUID.randomUUID(), "organizationId", UUID.randomUUID()));

        // An empty body fails only on the missing resourceType.
        assertThat(messages(validate("POST", path, token, Map.of()))).containsExactly("must not be null");
        assertThat(messages(validate("POST", path, token, Map.of("resourceType", "Organization"))))
                .containsExactly("Selected resourceType not supported for provisioning");
        assertThat(messages(validate("POST", path, token, Map.of("resourceType", "Frontdoor", "frontdoorVersion", 3))))
                .containsExactly("frontdoorVersion must be 1 or 2, got: 3");
        // A provider without a region gives one error, labelled "region".
        assertThat(validate("POST", path, token, Map.of("resourceType", "NetworkGroup", "provider", "AWS")))
                .extracting(e -> e.get("label").asText()).containsExactly("region");
        assertThat(messages(validate("POST", path, token, Map.of("resourceType", "CustomerConnect"))))
                .containsExactly("A Customer Connect provider with this name already exists");
        // the call itself refuses with the same errors, and a caller without the grant is refused
        Answer refused = call("POST", path, token, Map.of("resourceType", "CustomerConnect"));
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().at("/errors/0/message").asText()).contains("provider with this name");
        // A token that can only read this customer lacks provision-resource, so the request is
        // refused with 403.
        Answer ungranted = call("POST", path, userToken(null, List.of(grant("customer", "read", "customer:" + id))),
                Map.of("resourceType", "Frontdoor"));
        assertThat(ungranted.status()).isEqualTo(403);
        assertThat(ungranted.json().at("/errors/0/message").asText()).contains("'provision-resource' action");
    }

    @Test
    void removeValidationAnswersEachMistake() {
        UUID id = customer("Bare Co");
        String token = token(id);
        String path = "/customers/" + id + "/remove-feature";

        // BillingAccount is a type that removal does not support.
        assertThat(messages(validate("DELETE", path, token, Map.of("resourceType", "BillingAccount"))))
                .containsExactly("Selected resourceType not supported for removal");
        // Frontdoor was never provisioned on this bare customer.
        assertThat(messages(validate("DELETE", path, token, Map.of("resourceType", "Frontdoor"))))
                .containsExactly("Customer not provisioned for this resourceType");
        Answer refused = call("DELETE", path, token, Map.of("resourceType", "Frontdoor"));
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().at("/errors/0/message").asText()).isEqualTo("Customer not provisioned for this resourceType");
    }

    /** A customer with an organization (in the identity stand-in) and a trial billing account, as onboarding leaves it. */
    private UUID customer(String name) {
        UUID id = customerService.create(new CreateCustomer(name, null), OWNER).getId();
        // Lowercases the name, turns spaces into hyphens and appends the first 8 characters of the
        // id. For example, "Taken Co" becomes "taken-co-" plus those characters, so labels differ
        // between customers and runs.
        String label = name.toLowerCase().replace(' ', '-') + "-" + id.toString().substring(0, 8);
        UUID organizationId = identity.createOrganization(name, label, null).getId();
        JsonNode account = callUrl("POST", STANDIN_URL + "/billing/self-onboarding", null,
                Map.of("organization", Map.of("id", organizationId, "name", label), "plan", Map.of("id", "trial"))).json();
        assign(id, ResourceType.Organization, organizationId);
        assign(id, ResourceType.BillingAccount, UUID.fromString(account.get("billingAccountId").asText()));
        return id;
    }

    private void assign(UUID customerId, ResourceType type, UUID resourceId) {
        assignmentService.create(new CreateCustomerResourceAssignment(customerId, type, resourceId, "test", Instant.now(),
                null, false), OWNER);
    }

    /**
     * Both grants are scoped to this one customer's path.
     */
    private static String token(UUID customerId) {
        return userToken(OWNER.toString(), List.of(grant("customer-resource-assignment", "provision-resource",
                "customer:" + customerId), grant("execution", "read", "customer:" + customerId)));
    }

    /**
     * Collects every "message" field at any depth, in document order.
     */
    private static List<String> messages(JsonNode errors) {
        return errors.findValuesAsText("message");
    }
}

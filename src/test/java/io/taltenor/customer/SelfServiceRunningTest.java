package io.taltenor.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupService;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccessService;
import io.taltenor.customer.domain.unassignednetworkgroup.FindUnassignedNetworkGroup;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroup;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroupPoolWorker;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroupService;
import io.taltenor.customer.external.billing.domain.Contract;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** The self-service parts through the running service: signup, email codes, entitlements, contract changes, reads by id. */
class SelfServiceRunningTest extends RunningServiceTest {

    /**
     * A random owner per run, also used in the email address, so Redis entries and identities do
     * not clash with earlier runs.
     */
    private static final UUID OWNER = UUID.randomUUID();
    /** One signed-up customer, shared by the tests that need one. */
    private static Signup signup;
    /**
     * Recorded when the pool is filled, so the signup test can check that the group handed out
     * came from this pool.
     */
    private static Set<UUID> pooledGroupIds;

    @Autowired UnassignedNetworkGroupPoolWorker poolWorker;
    @Autowired UnassignedNetworkGroupService poolService;
    @Autowired SignupService signupService;
    @Autowired CustomerResourceAssignmentService assignmentService;
    @Autowired SoftwareAccessService softwareAccessService;
    @Autowired RedissonClient redisson;
    /**
     * This is the template the test uses to publish a billing contract event onto the
     * Platform-Private exchange.
     */
    @Autowired @Qualifier("Platform-Messaging") RabbitTemplate rabbitTemplate;

    private final String token = userToken(OWNER.toString(), List.of(grant("signup", "create", null),
            grant("execution", "read", null), grant("customer", "read", null), grant("software-access", "read", null)));

    private static Map<String, Object> request(String label, Map<String, String> metadata) {
        return Map.of("name", "Signup " + label, "label", label, "identityProviders", List.of("google-oauth2"),
                "adminUsers", List.of("admin@" + label + ".example"), "metadata", metadata);
    }

    /** Fills the pool, waits until its networks are ready, signs up once and waits for the process to end. */
    private Signup signedUp() {
        // Only the first call does the work. Later calls return the cached signup.
        if (signup == null) {
            // Fills the pool through the worker before signing up, so a pooled group is there for
            // the signup to hand out.
            poolWorker.refill(null);
            Set<UnassignedNetworkGroup> pool = poolService.find(FindUnassignedNetworkGroup.by().build());
            pooledGroupIds = pool.stream().map(UnassignedNetworkGroup::getNetworkGroupId).collect(Collectors.toSet());
            await().atMost(Duration.ofSeconds(30)).until(() -> pool.stream().allMatch(ung -> "PROVISIONED".equals(
                    callUrl("GET", STANDIN_URL + "/core/core/v2/networks/" + ung.getNetworkId(), null, null).json().path("status").asText())));

            // utm_source is a metadata key the service accepts, unlike "campaign" in the refusal
            // test.
            Answer answer = call("POST", "/signups", token, request("globex", Map.of("utm_source", "newsletter")));
            // executionOf requires a 202 and waits until the execution has finishedAt. The process
            // must have ended in SUCCESS.
            assertThat(executionOf(answer, token).path("status").asText()).isEqualTo("SUCCESS");
            // Reads the stored signup by the id in the answer. orElseThrow fails the test if it is
            // missing.
            signup = signupService.get(UUID.fromString(answer.json().path("id").asText())).orElseThrow();
        }
        return signup;
    }

    @Test
    void signupHandsOutAPooledNetworkGroupAndCompletesTheSignup() {
        Signup done = signedUp();

        assertThat(done.isSuccess()).isTrue();
        // The signup's group must be one of the groups that were in the pool when it was filled.
        assertThat(pooledGroupIds).contains(done.getNetworkGroupId());
        // Signup must leave exactly these three assignments on the customer, no more and no fewer.
        assertThat(assignmentService.find(FindCustomerResourceAssignment.by().customerId(done.getCustomerId()).build()))
                .extracting(CustomerResourceAssignment::getResourceType).extracting(Enum::name)
                .containsExactlyInAnyOrder("Organization", "BillingAccount", "NetworkGroup");
    }

    @Test
    void signupRefusesAMetadataKeyOffTheWhitelistAndACallerWithoutTheGrant() {
        // "campaign" is off the whitelist. The error points at $.metadata.campaign.
        Answer unlisted = call("POST", "/signups", token, request("initech", Map.of("campaign", "spring")));
        assertThat(unlisted.status()).isEqualTo(400);
        assertThat(unlisted.json().at("/errors/0/path").asText()).isEqualTo("$.metadata.campaign");

        // A token that only reads customers lacks create on signup, so the request is refused with
        // 403 naming the missing action and resource.
        Answer ungranted = call("POST", "/signups", userToken(null, List.of(grant("customer", "read", null))), request("initech", Map.of()));
        assertThat(ungranted.status()).isEqualTo(403);
        assertThat(ungranted.body()).contains("'create' action on the 'Signup' resource");
    }

    @Test
    void emailCodeIsSentThenVerified() {
        String email = "ada-" + OWNER + "@globex.example";
        // A value without "@" is refused as 400 before any code is sent.
        assertThat(call("POST", "/signups/email-verifications", token, Map.of("email", "ada-at-globex")).status()).isEqualTo(400);
        assertThat(call("POST", "/signups/email-verifications", token, Map.of("email", email)).json().path("email").asText()).isEqualTo(email);

        // The code is read straight from the Redis map cache named by the email, under the field
        // "otp".
        String code = redisson.<String, String>getMapCache(email).get("otp");
        // A wrong code gives FAILURE, an unknown address gives INVALID, and only the right pair
        // gives SUCCESS.
        assertThat(verify(email, "000000")).isEqualTo("FAILURE");
        assertThat(verify("nobody-" + email, code)).isEqualTo("INVALID");
        assertThat(verify(email, code)).isEqualTo("SUCCESS");
    }

    private String verify(String email, String otp) {
        return call("POST", "/signups/email-verifications/verify", token, Map.of("email", email, "otp", otp)).json().path("result").asText();
    }

    @Test
    void entitlementIsUpdatedThenRead() {
        UUID customerId = signedUp().getCustomerId();
        // This grant is scoped to this customer's path and is the only token allowed to update its
        // entitlement.
        String updater = userToken(null, List.of(grant("customer-resource-assignment", "update-entitlement", "customer:" + customerId)));
        String path = "/customers/" + customerId + "/entitlements";

        // The test expects maxNetworkCount 0 to be refused as 400.
        assertThat(call("PUT", path, updater, Map.of("maxNetworkCount", 0)).status()).isEqualTo(400);
        // The owner's token lacks update-entitlement, so a valid body is still refused with 403.
        assertThat(call("PUT", path, token, Map.of("maxNetworkCount", 3)).status()).isEqualTo(403);
        assertThat(call("PUT", path, updater, Map.of("maxNetworkCount", 3)).json().path("maxNetworkCount").asInt()).isEqualTo(3);
        // Reads the first entry of the HAL embedded list.
        JsonNode read = call("GET", path, token, null).json().at("/_embedded/entitlementList/0");
        assertThat(read.path("maxNetworkCount").asInt()).isEqualTo(3);
        // The signup field was set by the signedUp call above.
        assertThat(read.at("/networkGroupIds/0").asText()).isEqualTo(signup.getNetworkGroupId().toString());
    }

    @Test
    void billingContractChangeAppliesThePlanLimitsToTheAccountsNetworkGroups() {
        UUID groupId = signedUp().getNetworkGroupId();
        // The customer's billing account id, taken from its BillingAccount assignment.
        UUID accountId = assignmentService.find(FindCustomerResourceAssignment.by().customerId(signup.getCustomerId())
                .resourceType(ResourceType.BillingAccount).build()).iterator().next().getResourceId();

        // An UPDATED contract for the "teams" plan on that account. The service has to react to it
        // asynchronously.
        rabbitTemplate.convertAndSend("Platform-Private", "resource.contract.UPDATED", new Contract(accountId, "teams", true, "ACTIVE_SUBSCRIPTION"));

        await().atMost(Duration.ofSeconds(20)).until(() -> callUrl("GET", STANDIN_URL + "/core/core/v2/network-group-limits?networkGroupId=" + groupId,
                null, null).json().path(0).path("defaultEndpointCount").asInt() == 10);
    }

    @Test
    void customerAndSoftwareAccessAreReadById() {
        UUID customerId = signedUp().getCustomerId();
        JsonNode customer = call("GET", "/customers/" + customerId, token, null).json();
        // The name comes from request("globex").
        assertThat(customer.path("name").asText()).isEqualTo("Signup globex");
        assertThat(customer.at("/_links/self/href").asText()).endsWith("/customers/" + customerId);

        // Created directly through the service, then read back over HTTP.
        UUID softwareAccessId = softwareAccessService.create("Signup globex", OWNER).getId();
        JsonNode softwareAccess = call("GET", "/software-access/" + softwareAccessId, token, null).json();
        assertThat(softwareAccess.at("/_links/self/href").asText()).endsWith("/software-access/" + softwareAccessId);
        // An unknown id gives 404.
        assertThat(call("GET", "/software-access/" + UUID.randomUUID(), token, null).status()).isEqualTo(404);
    }
}

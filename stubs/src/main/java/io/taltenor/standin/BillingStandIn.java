/*
 * STAND-IN PROGRAM, not the real thing: stands in for the billing service (billing accounts,
 * contracts, self-onboarding, off-boarding, billable resources, payment profiles, usage reports).
 * It answers UNPAID: self-onboarding records an account on a trial contract of the requested plan,
 * and no account ever has an active paid subscription (a contract in status ACTIVE_SUBSCRIPTION)
 * through this program or its HTTP API; only code among the tests may turn a contract it reads
 * through contractsOf into one. The usage report is metered from the networks the core stand-in of the
 * same program holds. All state is held in memory.
 * Served under the context /billing, so the client base URL is http://127.0.0.1:8089/billing.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingStandIn extends RestStandIn {

    private static final Duration TRIAL_LENGTH = Duration.ofDays(30);
    private static final Set<String> RESOURCE_TYPES = Set.of("NETWORK_GROUP", "FRONTDOOR", "ON_PREM", "CUSTOMER_CONNECT");

    private final CoreStandIn core;
    private final Map<UUID, ObjectNode> accounts = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> contracts = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> billableResources = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> paymentProfiles = new LinkedHashMap<>();

    public BillingStandIn(CoreStandIn core) {
        this.core = core;
    }

    /**
     * The account's contracts as held (JSON objects; tests read and change them). Nothing in this
     * program or its HTTP API makes a contract paid.
     */
    public synchronized List<ObjectNode> contractsOf(UUID accountId) {
        return contracts.values().stream().filter(c -> accountId.toString().equals(text(c, "accountId"))).toList();
    }

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        List<String> v;
        if (match(r, "GET", "/accounts") != null) {
            String attributionId = r.query().get("attributionId");
            return ok(list(accounts.values(), a -> attributionId == null || attributionId.equals(text(a, "attributionId"))));
        }
        if ((v = match(r, "GET", "/accounts/*")) != null) {
            ObjectNode account = accounts.get(uuid(v.get(0)));
            return account == null ? notFound("billing account", v.get(0)) : ok(account);
        }
        if ((v = match(r, "PUT", "/accounts/*")) != null) {
            ObjectNode account = accounts.get(uuid(v.get(0)));
            if (account == null) {
                return notFound("billing account", v.get(0));
            }
            JsonNode body = r.json();
            // an account can be closed here, never given a paid subscription
            if (body.has("active")) {
                account.put("active", body.get("active").asBoolean());
            }
            return ok(account);
        }
        if (match(r, "GET", "/contracts") != null) {
            String accountId = r.query().get("accountId");
            String active = r.query().get("active");
            return ok(list(contracts.values(), c -> (accountId == null || accountId.equals(text(c, "accountId")))
                    && (active == null || active.equals(c.get("active").asText()))));
        }
        if (match(r, "POST", "/self-onboarding") != null) {
            return StandIn.Response.ok(selfOnboard(r.json()));
        }
        if ((v = match(r, "PUT", "/off-boarding/*")) != null) {
            return offboard(v.get(0));
        }
        if (match(r, "POST", "/billable-resources") != null) {
            UUID accountId = uuid(r.query().get("billingAccountId"));
            if (!accounts.containsKey(accountId)) {
                return notFound("billing account", r.query().get("billingAccountId"));
            }
            JsonNode body = r.json();
            if (uuid(body, "resourceId") == null || !RESOURCE_TYPES.contains(text(body, "resourceType"))) {
                return error(400, "a billable resource needs a resourceId and a resourceType of " + RESOURCE_TYPES);
            }
            return created(addBillableResource(accountId, uuid(body, "resourceId"), text(body, "resourceType")));
        }
        if (match(r, "GET", "/billable-resources") != null) {
            String accountId = r.query().get("billingAccountId");
            if (!accounts.containsKey(uuid(accountId))) {
                return notFound("billing account", accountId);
            }
            return ok(list(billableResources.values(), b -> accountId.equals(text(b, "billingAccountId"))));
        }
        if ((v = match(r, "DELETE", "/billable-resources/*")) != null) {
            ObjectNode resource = billableResources.get(uuid(v.get(0)));
            if (resource == null || !live(resource)) {
                return notFound("billable resource", v.get(0));
            }
            resource.put("deletedAt", now());
            return ok(resource);
        }
        if (match(r, "POST", "/payment-profiles") != null) {
            JsonNode body = r.json();
            UUID id = UUID.randomUUID();
            ObjectNode profile = ((ObjectNode) body.deepCopy()).put("id", id.toString()).put("createdAt", now());
            paymentProfiles.put(id, profile);
            return created(profile);
        }
        if (match(r, "GET", "/payment-profiles") != null) {
            String accountId = r.query().get("billingAccountId");
            return ok(list(paymentProfiles.values(), p -> accountId != null && accountId.equals(text(p, "billingAccountId"))));
        }
        if (match(r, "GET", "/self-service-subscriptions") != null) {
            // a self-service subscription is a paid one, which this stand-in's API never creates
            String accountId = r.query().get("billingAccountId");
            return ok(list(contracts.values(), c -> accountId != null && accountId.equals(text(c, "accountId"))
                    && "ACTIVE_SUBSCRIPTION".equals(text(c, "status"))));
        }
        if (match(r, "GET", "/usage-report") != null) {
            return usageReport(r.query());
        }
        return null;
    }

    /** Records the account on a trial contract of the plan, with its billable resources. */
    private ObjectNode selfOnboard(JsonNode body) {
        UUID organizationId = uuid(body.path("organization"), "id");
        String plan = text(body.path("plan"), "id");
        String parentAccountId = text(body, "parentAccountId");
        String failure = organizationId == null ? "organization.id is required"
                : plan == null || plan.isBlank() ? "plan.id is required"
                : parentAccountId != null && !accounts.containsKey(uuid(parentAccountId)) ? "parent account " + parentAccountId + " not found"
                : accounts.values().stream().anyMatch(a -> organizationId.toString().equals(text(a, "attributionId")) && a.get("active").asBoolean())
                ? "organization " + organizationId + " already has a billing account" : null;
        for (JsonNode resource : body.path("billableResource")) {
            if (failure == null && (uuid(resource, "id") == null || !RESOURCE_TYPES.contains(text(resource, "type")))) {
                failure = "invalid billable resource " + resource;
            }
        }
        if (failure != null) {
            return object().put("status", "FAILED").put("errorMsg", failure);
        }
        UUID id = UUID.randomUUID();
        Instant trialEnd = Instant.now().plus(TRIAL_LENGTH);
        accounts.put(id, object().put("id", id.toString()).put("name", text(body.path("organization"), "name"))
                .put("attributionId", organizationId.toString()).put("parentAccountId", parentAccountId)
                .put("billingMode", "SELF-SERVICE".equals(text(body.path("customer"), "type")) ? "SelfService" : "Enterprise")
                .put("countryCode", text(body.path("customer"), "countryCode"))
                .put("paymentMethod", text(body.path("paymentMethod"), "offlinePaymentMethod"))
                .put("active", true).put("trialExpiresOn", trialEnd.toString()).put("createdAt", now()));
        addContract(id, plan, "TRIAL", trialEnd);
        for (JsonNode resource : body.path("billableResource")) {
            addBillableResource(id, uuid(resource, "id"), text(resource, "type"));
        }
        return object().put("status", "COMPLETED").put("billingAccountId", id.toString());
    }

    private void addContract(UUID accountId, String planName, String status, Instant endsAt) {
        UUID id = UUID.randomUUID();
        contracts.put(id, object().put("id", id.toString()).put("accountId", accountId.toString())
                .put("productName", planName).put("status", status).put("active", true)
                .put("startsAt", now()).put("endsAt", endsAt == null ? null : endsAt.toString()));
    }

    private ObjectNode addBillableResource(UUID accountId, UUID resourceId, String type) {
        UUID id = UUID.randomUUID();
        ObjectNode resource = object().put("id", id.toString()).put("billingAccountId", accountId.toString())
                .put("resourceId", resourceId.toString()).put("resourceType", type)
                .put("createdAt", now()).putNull("deletedAt");
        billableResources.put(id, resource);
        return resource;
    }

    /** Closes the account: no active contract, no billed resource. */
    private StandIn.Response offboard(String accountId) {
        ObjectNode account = accounts.get(uuid(accountId));
        if (account == null) {
            return notFound("billing account", accountId);
        }
        account.put("active", false);
        contracts.values().stream().filter(c -> accountId.equals(text(c, "accountId"))).forEach(c -> c.put("active", false));
        int removed = 0;
        for (ObjectNode resource : billableResources.values()) {
            if (accountId.equals(text(resource, "billingAccountId")) && live(resource)) {
                resource.put("deletedAt", now());
                removed++;
            }
        }
        return ok(object().put("billingAccountId", accountId).put("active", false)
                .put("billableResourcesRemoved", removed).put("offboardedAt", now()));
    }

    /**
     * Per network group, the networks that existed in the period, with their edge routers as
     * routers hosted by TalteNor. Core keeps no endpoint or traffic figures, so those are 0.
     */
    private StandIn.Response usageReport(Map<String, String> query) {
        long from;
        long to;
        try {
            from = Long.parseLong(query.get("fromTimeEpochMs"));
            to = Long.parseLong(query.get("toTimeEpochMs"));
        } catch (NumberFormatException e) {
            return error(400, "fromTimeEpochMs and toTimeEpochMs are required epoch milliseconds");
        }
        ArrayNode groups = StandIn.JSON.createArrayNode();
        for (String groupIdText : query.getOrDefault("networkGroupIds", "").split(",")) {
            UUID groupId = uuid(groupIdText.trim());
            if (groupId == null) {
                continue;
            }
            ArrayNode networks = StandIn.JSON.createArrayNode();
            long routers = 0;
            for (ObjectNode network : core.networksOf(groupId)) {
                long created = Instant.parse(text(network, "createdAt")).toEpochMilli();
                String deletedAt = text(network, "deletedAt");
                if (created > to || (deletedAt != null && Instant.parse(deletedAt).toEpochMilli() < from)) {
                    continue;
                }
                long networkRouters = core.edgeRouterCount(uuid(network, "id"));
                routers += networkRouters;
                networks.add(object().put("networkId", text(network, "id")).put("networkName", text(network, "name"))
                        .put("identity", 0).put("routerHostedByCustomer", 0).put("routerHostedByTalteNor", networkRouters)
                        .put("data", 0.0));
            }
            ObjectNode group = groups.addObject().put("networkGroupId", groupId.toString());
            group.set("networks", networks);
            group.put("networkCount", networks.size());
            group.putObject("totalComponents").put("totalIdentity", 0).put("totalRouterHostedByCustomer", 0)
                    .put("totalRouterHostedByTalteNor", routers).put("totalRouter", routers).put("totalData", 0.0);
        }
        ObjectNode report = object();
        report.set("networkGroups", groups);
        return ok(report);
    }
}

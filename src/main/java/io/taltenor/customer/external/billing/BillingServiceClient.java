/*
 * Talks to a remote billing service over HTTP about accounts, payment profiles, self-service
 * subscriptions, contracts, billable resources, onboarding, offboarding and usage reports. Each
 * call follows the same path: build a header consumer from a TokenProvider for the billing
 * audience, optionally build a request Command body, and wrap the RestServiceClient call in a
 * Function of a Capture. That Function is handed to ClientUtils.tryWithCapture, whose return value
 * becomes the method's result. Overloads that take a TokenProvider let callers send a user-context
 * token; the others fall back to the injected provider. The client holds only final, injected
 * fields, so calls need no particular order.
 */
package io.taltenor.customer.external.billing;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.external.ClientUtils;
import io.taltenor.customer.external.TokenProvider;
import io.taltenor.customer.external.billing.domain.Account;
import io.taltenor.customer.external.billing.domain.AccountOffboardDetails;
import io.taltenor.customer.external.billing.domain.BillableResource;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.billing.domain.Contract;
import io.taltenor.customer.external.billing.domain.CreatePaymentProfile;
import io.taltenor.customer.external.billing.domain.PaymentProfile;
import io.taltenor.customer.external.billing.domain.Subscription;
import io.taltenor.customer.external.billing.domain.usage.NetworkGroupComponentUsageReport;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

@Slf4j
@Service
public class BillingServiceClient {

    /**
     * Audience string passed to every withRetry call, so each request's token is obtained for the
     * billing service.
     */
    private static final String AUDIENCE = "io.taltenor.billing";

    /**
     * Every template starts with {host}, and expand fills variables positionally, so
     * billingServiceUrl must always be the first argument.
     */
    private static final UriTemplate GET_BILLING_ACCT_URI = new UriTemplate("{host}/accounts?attributionId={attrId}");
    private static final UriTemplate CREATE_PAYMENT_PROFILE_URI = new UriTemplate("{host}/payment-profiles");
    private static final UriTemplate FIND_PAYMENT_PROFILES_BY_ACCOUNT_URI = new UriTemplate("{host}/payment-profiles?billingAccountId={billingAccountId}");

    private static final UriTemplate FIND_SELF_SERV_SUBSCR_BY_ACCOUNT_URI = new UriTemplate(
            "{host}/self-service-subscriptions?billingAccountId={billingAccountId}");

    /**
     * Same path as GET_BILLING_ACCT_BY_ID_URI; the two are told apart only by the HTTP method used
     * with them.
     */
    private static final UriTemplate UPDATE_BILLING_ACCT_URI = new UriTemplate("{host}/accounts/{id}");
    /**
     * The active=true filter is fixed in the template, so findContracts only ever asks for active
     * contracts.
     */
    private static final UriTemplate FIND_CONTRACTS_BY_ACCOUNT_URI = new UriTemplate("{host}/contracts?active=true&accountId={billingAccountId}");
    private static final UriTemplate GET_BILLING_ACCT_BY_ID_URI = new UriTemplate("{host}/accounts/{id}");

    private static final UriTemplate OFFBOARD_BY_BILLING_ACCOUNT_URI = new UriTemplate("{host}/off-boarding/{billingAccountId}");

    /**
     * Shared by the POST in createBillableResource and the GET in
     * findBillableResourcesByAccountId.
     */
    private static final UriTemplate BILLABLE_RESOURCE_BY_ACCOUNT_ID_URI = new UriTemplate(
            "{host}/billable-resources?billingAccountId={billingAccountId}");

    private static final UriTemplate BILLABLE_RESOURCE_BY_ID_URI = new UriTemplate(
            "{host}/billable-resources/{billableResourceId}");

    private static final UriTemplate SELF_ONBOARDING = new UriTemplate("{host}/self-onboarding");

    /**
     * Network group ids go in as one comma-joined value and the time bounds go in as epoch
     * milliseconds; getUsageReport builds both.
     */
    private static final UriTemplate USAGE_REPORT_URI = new UriTemplate(
        "{host}/usage-report?networkGroupIds={ngIds}&fromTimeEpochMs={from}&toTimeEpochMs={to}");

    /**
     * Placeholder sent as the customer zip code in the self-onboarding body.
     */
    private static final String UNUSED = "Unused";

    private final RestServiceClient restServiceClient;
    private final TokenProvider tokenProvider;
    /**
     * Base URL from the io.taltenor.billing.serviceUrl property, expanded into {host} on every
     * request.
     */
    private final String billingServiceUrl;

    @Autowired
    public BillingServiceClient(RestServiceClient restServiceClient,
                                TokenProvider tokenProvider,
                                @Value("${io.taltenor.billing.serviceUrl}") String billingServiceUrl) {
        this.restServiceClient = restServiceClient;
        this.tokenProvider = tokenProvider;
        this.billingServiceUrl = billingServiceUrl;
    }

    /**
     * Looks up the Billing account of remote billing system by organization / attributionId.
     *
     * @param organizationId the id of the organization for which to find the associated billing account
     * @return An optional Account, which will be empty if not found
     */
    public Optional<Account> getAccountByOrganization(UUID organizationId) {
        // An organization id is used directly as the attributionId query value.
        Set<Account> accounts = findBillingAccountsForOrganization(organizationId);
        // An empty set gives an empty Optional; with several accounts, which one is returned
        // depends on the set's iteration order, which this code does not define.
        return accounts.stream().findFirst();
    }

    public Set<Account> findBillingAccountsForOrganization(UUID attributionId) {
        // Built once and captured by the lambda below, so the same header consumer is used for the
        // request.
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        // The anonymous ParameterizedTypeReference keeps the generic target type Set<Account> at
        // runtime, so the response body is bound as a set of accounts rather than raw maps.
        Function<RestServiceClient.Capture, Set<Account>> apiRequest = c -> restServiceClient.get(
                GET_BILLING_ACCT_URI.expand(billingServiceUrl, attributionId), authHeader,
                new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        Set<Account> accounts = ClientUtils.tryWithCapture(apiRequest);
        log.debug("Fetched billing account(s) {} for attributionId {}.", accounts, attributionId);
        return accounts;
    }

    public Account deactivateBillingAccount(UUID billingAccountId) {
        // The PUT body carries only active=false, so only that field is sent for the account.
        RestServiceClient.Command command = RestServiceClient.Command.of().set("active", false);
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, Account> apiRequest = c -> restServiceClient.put(
                command, UPDATE_BILLING_ACCT_URI.expand(billingServiceUrl, billingAccountId),
                authHeader, new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        Account account = ClientUtils.tryWithCapture(apiRequest);
        log.debug("Deactivated billing account {} from command {}.", account, command);

        return account;
    }

    /**
     * Creates a new PaymentProfile instance for a given CreatePaymentProfile command
     *
     * @param createPaymentProfile command
     * @return the new PaymentProfile instance, as stored on the remote billing system
     */
    public PaymentProfile createPaymentProfile(final CreatePaymentProfile createPaymentProfile) {
        // Copies each field of the CreatePaymentProfile one-to-one into the POST body under the
        // same names.
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("firstName", createPaymentProfile.getFirstName())
                .set("lastName", createPaymentProfile.getLastName())
                .set("email", createPaymentProfile.getEmail())
                .set("location", createPaymentProfile.getLocation())
                .set("paymentMethod", createPaymentProfile.getPaymentMethod())
                .set("site", createPaymentProfile.getSite());

        //Assume we are now dealing with a new tenant signup!
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE)
                .andThen(h -> h.add("Create-Mode", "signup"));

        Function<RestServiceClient.Capture, PaymentProfile> apiRequest = c -> restServiceClient.post(
                command, CREATE_PAYMENT_PROFILE_URI.expand(billingServiceUrl), headersConsumer,new ParameterizedTypeReference<>() {},
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        PaymentProfile paymentProfile = ClientUtils.tryWithCapture(apiRequest);
        log.debug("Created payment profile {} from command {}.", paymentProfile, command);

        return paymentProfile;
    }

    /**
     * Returns the list as produced by tryWithCapture, with no empty-list fallback, unlike
     * findBillableResourcesByAccountId.
     */
    public List<PaymentProfile> findPaymentProfilesByAccount(UUID billingAccountId) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, List<PaymentProfile>> apiRequest = c -> restServiceClient.get(
                FIND_PAYMENT_PROFILES_BY_ACCOUNT_URI.expand(billingServiceUrl, billingAccountId), headersConsumer,
                new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

        return ClientUtils.tryWithCapture(apiRequest);
    }


    public List<Subscription> findSelfServiceSubscriptionsByAccount(UUID billingAccountId) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, List<Subscription>> apiRequest = c -> restServiceClient.get(
            FIND_SELF_SERV_SUBSCR_BY_ACCOUNT_URI.expand(billingServiceUrl, billingAccountId), headersConsumer,
            new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

        return ClientUtils.tryWithCapture(apiRequest);
    }

    /**
     * Core contracts lookup; the single-argument overload calls this with the injected token
     * provider.
     */
    public List<Contract> findContracts(
            final UUID billingAccountId,
            TokenProvider userTokenProvider
    ) {
        // The token comes from the caller-supplied provider, so the request runs in that user's
        // context rather than the service's.
        Consumer<HttpHeaders> headersConsumer = userTokenProvider.withRetry(AUDIENCE);

        Function<RestServiceClient.Capture, List<Contract>> apiRequest = c -> restServiceClient.get(
                FIND_CONTRACTS_BY_ACCOUNT_URI.expand(billingServiceUrl, billingAccountId), headersConsumer,
                new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

        return ClientUtils.tryWithCapture(apiRequest);
    }

    /**
     * Queries the billing service for billing contracts associated with a billingAccountId
     *
     * @param billingAccountId the account id to find contracts for
     *
     * @return a List of Contract instances for the given billingAccountId, which may be empty if not found
     */
    public List<Contract> findContracts(final UUID billingAccountId) {
        return findContracts(billingAccountId, this.tokenProvider);
    }

    /**
     * Queries the billing system to lookup a billing account by billing account id
     *
     * @param id The billing Account id
     * @param userTokenProvider The user context token provider
     * @return an Optional Account instance, that is empty if no matching account is found for the id
     */
    public Optional<Account> getAccountById(@NotNull UUID id, TokenProvider userTokenProvider) {
        // Adds an explicit Accept: application/json after the token header, which only this lookup
        // sets.
        Consumer<HttpHeaders> headersConsumer = userTokenProvider.withRetry(AUDIENCE)
                .andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));

        Function<RestServiceClient.Capture, Account> apiRequest = c -> restServiceClient.get(
                GET_BILLING_ACCT_BY_ID_URI.expand(billingServiceUrl, id), headersConsumer,
                new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND)
        );

        // Optional.ofNullable turns a null result from tryWithCapture into an empty Optional; a
        // non-null Account is wrapped as is.
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * offboard a given account for the given billingAccountId
     *
     * @param billingAccountId id of the billing to offboard
     * @return {@link AccountOffboardDetails} get offboarding status
     */
    public AccountOffboardDetails offboardBillingAccount(UUID billingAccountId) {
        return offboardBillingAccount(billingAccountId, this.tokenProvider);
    }

    /**
     * offboard a given account for the given billingAccountId
     *
     * @param billingAccountId id of the billing to offboard
     * @param userTokenProvider The user context token provider
     * @return {@link AccountOffboardDetails} get offboarding status
     */
    public AccountOffboardDetails offboardBillingAccount(UUID billingAccountId,TokenProvider userTokenProvider) {
        // Offboarding is a PUT with an empty Command body; the billing account id in the path
        // selects the account.
        Consumer<HttpHeaders> authHeader = userTokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, AccountOffboardDetails> apiRequest = c -> restServiceClient.put(
                RestServiceClient.Command.of(), OFFBOARD_BY_BILLING_ACCOUNT_URI.expand(billingServiceUrl, billingAccountId),
                authHeader, new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        AccountOffboardDetails accountOffboardDetails = ClientUtils.tryWithCapture(apiRequest);
        // Logs the full details object at debug level.
        log.debug("Offboard billing account Details{}.", accountOffboardDetails);
        return accountOffboardDetails;
    }

    /**
     * Queries the billing system to lookup a billing account by billing account id
     *
     * @param id The billing Account id
     * @return an Optional Account instance, that is empty if no matching account is found for the id
     */
    public Optional<Account> getAccountById(@NotNull UUID id) {
        return getAccountById(id, this.tokenProvider);
    }


    public BillableResource createBillableResource(UUID billingAccountId,
                                   UUID resourceId,
                                   BillableResourceType resourceType) {
        // The body names only the resource; the owning account is given by the billingAccountId
        // query parameter of the URI.
        RestServiceClient.Command createBillableResourceCommand = RestServiceClient.Command.of()
                .set("resourceId", resourceId)
                .set("resourceType", resourceType);

        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, BillableResource> apiRequest = c -> restServiceClient.post(
                createBillableResourceCommand,
                BILLABLE_RESOURCE_BY_ACCOUNT_ID_URI.expand(billingServiceUrl, billingAccountId),
                headersConsumer,
                new ParameterizedTypeReference<>() {},
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        BillableResource billableResource = ClientUtils.tryWithCapture(apiRequest);
        log.debug("Created billable resource {} for billingAccountId={}.", billableResource, billingAccountId);
        return billableResource;
    }

    public List<BillableResource> findBillableResourcesByAccountId(UUID billingAccountId) {
        // Uses the injected provider; unlike the contract and account lookups, there is no
        // user-token overload.
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, List<BillableResource>> apiRequest = c -> restServiceClient.get(
                BILLABLE_RESOURCE_BY_ACCOUNT_ID_URI.expand(billingServiceUrl, billingAccountId), headersConsumer,
                new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));

        // A null result is logged as a warning and replaced by an immutable empty List, so callers
        // can always iterate the return value.
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest))
                .orElseGet(() -> {
                    log.warn("No billable resources available in billing for account: {}", billingAccountId);
                    return List.of();
                });
    }


    public void deleteBillableResource(UUID billableResourceId) {

        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        // The delete response body is not needed, so the Function is typed Void and returns null
        // only to satisfy tryWithCapture's generic result.
        Function<RestServiceClient.Capture, Void> apiRequest = c -> {
            restServiceClient.delete(RestServiceClient.Command.of(),
                BILLABLE_RESOURCE_BY_ID_URI.expand(billingServiceUrl, billableResourceId),
                authHeader,
                new ParameterizedTypeReference<Object>() {},
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
            return null;
        };
        ClientUtils.tryWithCapture(apiRequest);
        // Logged at info level, unlike the debug logging in the other calls.
        log.info("Deleted billable resource {}", billableResourceId);
    }

    /**
     * Onboards an organization as a self-service trial account and returns the new billing account
     * id taken from the service's reply.
     */
    public UUID selfServiceOnboardBillingAccount(final UUID organizationId,
                                                 String organizationLabel,
                                                 UUID parentAccountId,
                                                 UUID billableResourceId,
                                                 BillableResourceType billableResourceType
    ) {
        // Nested Commands form the JSON body: customer type SELF-SERVICE with the UNUSED zip and
        // country US, offline BANK_TRANSFER payment, the organization id and label, the TRIAL plan
        // name, and a one-element billableResource list. organizationId and billableResourceId are
        // converted with toString, so null values for either throw NullPointerException here.
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("customer", RestServiceClient.Command.of()
                        .set("type", "SELF-SERVICE")
                        .set("zipCode", UNUSED)
                        .set("countryCode", "US"))
                .set("paymentMethod", RestServiceClient.Command.of()
                        .set("offlinePaymentMethod", "BANK_TRANSFER"))
                .set("organization", RestServiceClient.Command.of()
                        .set("id", organizationId.toString())
                        .set("name", organizationLabel))
                .set("plan", RestServiceClient.Command.of().set("id", SubscriptionType.TRIAL.getPlanName()))
                .set("billableResource", List.of(RestServiceClient.Command.of().set("id", billableResourceId.toString()).set("type", billableResourceType)));

        // Only when a parent is given is parentAccountId added, so a top-level account is
        // onboarded with no such key in the body.
        if (parentAccountId != null) {
            command.set("parentAccountId", parentAccountId.toString());
        }

        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        // The reply is read as a flat string map, from which status, billingAccountId and errorMsg
        // are picked below.
        Function<RestServiceClient.Capture, Map<String, String>> apiRequest = c -> restServiceClient.post(command,
                SELF_ONBOARDING.expand(billingServiceUrl), authHeader,
                new ParameterizedTypeReference<>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        Map<String, String> result = ClientUtils.tryWithCapture(apiRequest);
        log.debug("Onboarding result: {}", result);

        // Switching on a String throws NullPointerException when the reply has no status key.
        switch (result.get("status")) {
            case "COMPLETED":
                // For COMPLETED, billingAccountId must be a valid UUID string; UUID.fromString
                // throws IllegalArgumentException otherwise.
                return UUID.fromString(result.get("billingAccountId"));
            case "FAILED":
                log.warn("Billing server side failure: {}", result.get("errorMsg"));
                // A FAILED status surfaces the server's errorMsg as the exception message, so the
                // caller sees the billing side's reason.
                throw new IllegalStateException(result.get("errorMsg"));
            default:
                // Any other status, for example a pending value, is treated as failure, because
                // the method can only return once the account id is known.
                log.warn("Unexpected status result from billing {}",result);
                throw new IllegalStateException("Unable to onboard billing account");
        }
    }


    public NetworkGroupComponentUsageReport getUsageReport(Set<UUID> networkGroupIds,
                                                           @NonNull Instant fromTime, @NonNull Instant toTime) {

        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, NetworkGroupComponentUsageReport> apiRequest = c -> restServiceClient.get(
            USAGE_REPORT_URI.expand(billingServiceUrl, String.join(",", networkGroupIds.stream().map(
                    UUID::toString).toList()),
                    fromTime.toEpochMilli(), toTime.toEpochMilli()),
                    authHeader, new ParameterizedTypeReference<>() {},
                       c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // The report is returned exactly as produced by tryWithCapture, with no null fallback.
        return ClientUtils.tryWithCapture(apiRequest);
    }


}

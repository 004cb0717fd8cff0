/*
 * Runs a self-service signup as a chain of annotated steps that create a signup entry, a customer,
 * an organization with its identity and OIDC providers, a network group, a billing account,
 * default roles, admin invitations and finally the customer resource assignments. The order comes
 * from the @Next annotations, and later steps read values that earlier ones stored on the shared
 * SignupContext, such as the organization from createOrganization. The network group id is never
 * assigned in this class; later steps read it from the context, which is handed to the network
 * service as a NetworkContext. Billing onboarding can ask to be re-run after a delay, up to an
 * attempt limit. The exception handler tears down whatever the context shows was created and then
 * fails the process.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.CreateCustomer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupRequest;
import io.taltenor.customer.domain.signup.SignupService;
import io.taltenor.customer.domain.signup.UpdateSignup;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.identity.domain.Organization;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

@io.taltenor.processing.stereotypes.Process("Self-Service Signup")
@Slf4j
public class SignupProcess {

    private final SignupService signupService;
    private final CustomerService customerService;
    private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
    private final SignupBillingSupportService signupBillingSupportService;
    private final SignupNetworkSupportService signupNetworkSupportService;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;

    /**
     * Total billing attempts, counting the first one; with the default of 3, failures on attempts
     * 1 and 2 are retried and a failure on attempt 3 is rethrown.
     */
    private final Integer maxRetryAttempts;
    /**
     * Wait before the billing step runs again; the default is ISO-8601 PT15S, fifteen seconds.
     */
    private final Duration retryDelay;
    /**
     * This property has no default, so it must be configured or placeholder resolution fails when
     * the bean is created.
     */
    private final String v7InvitationUrl;


    public SignupProcess(SignupService signupService, CustomerService customerService, SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService, SignupBillingSupportService signupBillingSupportService, SignupNetworkSupportService signupNetworkSupportService, CustomerResourceAssignmentService customerResourceAssignmentService,
                         @Value("${io.taltenor.customer.signup.max-retry-attempts:3}")
                         final Integer maxRetryAttempts,
                         @Value("${io.taltenor.customer.signup.retry-delay:PT15S}")
                         Duration retryDelay,
                         @Value("${io.taltenor.customer.onboard.v7.invitationUrl}")
                         String v7InvitationUrl) {
        this.signupService = signupService;
        this.customerService = customerService;
        this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
        this.signupBillingSupportService = signupBillingSupportService;
        this.signupNetworkSupportService = signupNetworkSupportService;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryDelay = retryDelay;
        this.v7InvitationUrl = v7InvitationUrl;
    }

    @Step("Signup")
    @Next("createCustomer")
    public ProcessResult<Signup> signup(SignupContext context, SignupRequest signupRequest) {
        log.debug("Starting self-service signup process for: {}", signupRequest.getName());
        // The first admin user is the one recorded on the signup entry; an empty admin list makes
        // orElseThrow throw NoSuchElementException before anything is created.
        final Signup signup = signupService.create(
                signupRequest.getLabel(),
                signupRequest.getAdminUsers().stream()
                        .findFirst()
                        .orElseThrow(),
                context.getOwnerIdentityId()
        );

        // Stored so that updateSignupEntry can load the entry later and rollbackSignup can delete
        // it.
        context.setSignupEntryId(signup.getId());
        // The counter lives on the context so it survives re-runs of createBillingAccount;
        // resetting it here makes the first billing attempt count as 1.
        context.billingRetryAttempts = 0;

        return ProcessResult
                .value(signup)
                .success();
    }

    @Step(value = "Create Customer", updatesMetadata = true)
    @Next("createOrganization")
    private void createCustomer(SignupContext context, SignupRequest signupRequest) {
        CreateCustomer createCustomer = new CreateCustomer(signupRequest.getName(), "Created by Self-Service signup");
        // The customer id stored here is later read by getProcessMetadata, by updateSignupEntry
        // and by rollback, which deletes the customer by this id.
        context.setCustomerId(customerService.create(createCustomer, context.ownerIdentityId).getId());
        log.info("Customer created via sign-up flow: {}", signupRequest.getName());
    }

    @Step("Create Organization")
    @Next("createIdentityProviders")
    private void createOrganization(SignupContext context, SignupRequest signupRequest) {
        context.setOrganization(signupAuthAndIdentitySupportService.createOrganization(signupRequest.getName(), signupRequest.getLabel(), null));
        log.info("Organization created via sign-up flow: {}", context.getOrganization().getLabel());
    }

    @Step("Create Identity Providers")
    @Next("createOidcProviders")
    private void createIdentityProviders(SignupContext context, SignupRequest signupRequest) {
        // Depends on the organization set by the previous step; a null organization here would
        // throw NullPointerException.
        signupAuthAndIdentitySupportService.createIdentityProviders(context.getOrganization().getId(), signupRequest.getIdentityProviders());
        log.info("Organization identity providers added for: {}", context.getOrganization().getLabel());
    }

    @Step("Create OIDC Providers")
    @Next("createNetworkGroup")
    private void createOidcProviders(SignupContext context) {
        signupAuthAndIdentitySupportService.createOidcProvider(context.getOrganization().getId());
        log.info("Organization Oidc Public Client mappings added for: {}", context.getOrganization().getLabel());
    }

    @Step("Create Network Group")
    @Next("createBillingAccount")
    private void createNetworkGroup(SignupContext context, SignupRequest signupRequest) {
        // Boolean.TRUE.equals treats a null bypassPool the same as false.
        NetworkGroup networkGroup = signupNetworkSupportService.getOrCreateNetworkGroup(
                context.getOrganization().getName(),
                context.getOwnerIdentityId(),
                context,
                context.getSubscriptionType(),
                Boolean.TRUE.equals(signupRequest.getBypassPool())
        );
        log.info("Got Network Group {}", networkGroup);
    }

    @Step("Create Billing Account")
    @Next("updateNetworkGroupAttributes")
    private ProcessResult<Void>  createBillingAccount(SignupContext context) {
        try {
            // Incremented before the call, so the count includes the attempt in progress and an
            // attempt that fails still counts toward the limit.
            context.billingRetryAttempts += 1;

            log.debug("Onboard billing subscription for: {}, attempt {}/{}",
                    context.getOrganization().getLabel(), context.billingRetryAttempts, maxRetryAttempts);
            context.setBillingAccountId(signupBillingSupportService.onboardBillingSubscription(
                    context.getOrganization().getId(),
                    context.getOrganization().getLabel(),
                    null,
                    context.getNetworkGroupId(),
                    BillableResourceType.NETWORK_GROUP
            ));
        } catch (IllegalStateException e) {
            // Retry after a delay until the attempt limit is reached, then fail the signup
            if (context.billingRetryAttempts < maxRetryAttempts) {
                // Only IllegalStateException reaches this branch; other exceptions leave the step
                // at once. With a limit of 3: attempt 1 fails, 1 < 3, retry; attempt 3 fails, 3 <
                // 3 is false, so it falls through to the rethrow.
                log.debug("Onboard billing subscription - attempt {}/{} unsuccessful, retrying", context.billingRetryAttempts, maxRetryAttempts, e);
                return ProcessResult.retry(retryDelay);
            }
            log.warn("Onboard billing subscription for: {} - max retry attempts {} reached. Failing signup.",
                    context.getOrganization().getLabel(), maxRetryAttempts);
            // Rethrowing rather than returning a result lets the failure leave the step once the
            // limit is reached.
            throw e;
        }

        log.info("Billing account created for '{}' organization via sign-up flow: {}", context.getOrganization().getLabel(), context.getBillingAccountId());
        return ProcessResult.success();
    }

    @Step("Update Network Group With Billing Account")
    @Next("initializeDefaultRoles")
    private void updateNetworkGroupAttributes(SignupContext context, SignupRequest signupRequest) {
        log.debug("Updating network group: {} attributes with billing account id", context.getNetworkGroupId());
        // Skipped when no network group id was recorded on the context.
        if (context.getNetworkGroupId() != null) {
            signupNetworkSupportService.updateNetworkGroupAttributes(
                    context.getNetworkGroupId(),
                    context.getOrganization().getName(),
                    context.getOwnerIdentityId(),
                    context.getBillingAccountId()
            );
            log.info("Network Group Updated for organization {}", context.getOrganization().getLabel());
        }
    }

    @Step("Initialize Organization Default Roles")
    @Next("sendInvitations")
    private void initializeDefaultRoles(SignupContext context, SignupRequest signupRequest) {
        // Grants the default roles on the organization, network group and billing account ids
        // taken from the context, so those must already be set.
        signupAuthAndIdentitySupportService.initializeDefaultRoles(null, context.getOrganization().getId(), context.getNetworkGroupId(), context.getBillingAccountId(), null, null, null);
        log.info("Organization Admin added as Default Role for: {}", context.getOrganization().getLabel());
    }

    @Step("Send Invitations")
    @Next("updateSignupEntry")
    private void sendInvitations(SignupContext context, SignupRequest signupRequest) {
        // Every admin user in the request is invited, not only the first one used when creating
        // the signup entry.
        signupAuthAndIdentitySupportService.inviteAdmins(
                context.getOrganization().getId(),
                null,
                null,
                NetworkType.V7,
                v7InvitationUrl,
                signupRequest.getAdminUsers()
        );
        log.info("Granted permissions for admin users {}", String.join(", ", signupRequest.getAdminUsers()));
    }

    @Step("Complete Registration")
    @Next("finish")
    private void updateSignupEntry(SignupContext context) {
        // A missing entry is only logged; the step still completes and the flow moves on to
        // finish.
        signupService.get(context.getSignupEntryId())
                .ifPresentOrElse(signup -> signupService.update(signup, UpdateSignup.builder()
                        .customerId(context.customerId)
                        .networkGroupId(context.networkGroupId)
                        .build()
                ), () -> log.error("Unable to save the Signup entry"));

        // Logged whether or not the update actually ran.
        log.info("Marked signup entry as finished for {}", context.getSignupEntryId());
    }

    @Step("Finish")
    private void finish(SignupContext context, SignupRequest signupRequest) {
        final String notes = "Created via signup flow";

        log.debug("Creating customer resource assignments for customer '{}'", context.getCustomerId());
        // The organization assignment is always created, using the same notes, a start time of now
        // and the owner identity as the other two.
        customerResourceAssignmentService.create(
                new CreateCustomerResourceAssignment(
                        context.getCustomerId(),
                        ResourceType.Organization,
                        context.getOrganization().getId(),
                        notes,
                        Instant.now(),
                        null,
                        false),
                context.getOwnerIdentityId()
        );
        // A billing account assignment is added only when onboarding stored an account id.
        if (context.getBillingAccountId() != null) {
            customerResourceAssignmentService.create(
                    new CreateCustomerResourceAssignment(
                            context.getCustomerId(),
                            ResourceType.BillingAccount,
                            context.getBillingAccountId(),
                            notes,
                            Instant.now(),
                            null,
                            false),
                    context.getOwnerIdentityId()
            );
        }
        // The network group assignment is created without checking the id, so it receives whatever
        // networkGroupId the context holds.
        customerResourceAssignmentService.create(
                new CreateCustomerResourceAssignment(
                        context.getCustomerId(),
                        ResourceType.NetworkGroup,
                        context.getNetworkGroupId(),
                        notes,
                        Instant.now(),
                        null,
                        false),
                context.getOwnerIdentityId()
        );
        log.debug("Finished signup process for {}", context.getOrganization());
    }

    @ExceptionHandler
    private ProcessResult<Boolean> rollbackSignup(Exception e, SignupContext context) {
        log.error("Signup failed. Removing created resources", e);

        // Each external cleanup is attempted independently so one failure doesn't block the rest
        try {
            // The whole context is passed, so the network service decides from its recorded ids
            // what to remove.
            signupNetworkSupportService.deleteNetworkGroupAndNetwork(context);
        } catch (Exception cleanupException) {
            log.error("Unable to clean up Network/Network Group from failed signup process", cleanupException);
        }

        try {
            // Runs only when a billing account id was recorded; otherwise nothing is called.
            Optional.ofNullable(context.billingAccountId)
                    .ifPresent(signupBillingSupportService::deactivateBillingAccount);
        } catch (Exception cleanupException) {
            log.error("Unable to clean up billing account from failed signup process", cleanupException);
        }

        try {
            // The organization is deleted by id only if createOrganization stored one.
            Optional.ofNullable(context.organization)
                    .map(Organization::getId)
                    .ifPresent(signupAuthAndIdentitySupportService::delete);
        } catch (Exception cleanupException) {
            log.error("Unable to clean up Organization from failed signup process", cleanupException);
        }

        // These two deletions are not wrapped in try blocks, so an exception from them propagates
        // out of the handler instead of being logged. Each one runs only if the id is set and the
        // record still exists.
        Optional.ofNullable(context.customerId)
                .flatMap(customerService::get)
                .ifPresent(c -> customerService.delete(c, context.ownerIdentityId));
        // The signup entry is removed last, after every resource recorded on it.
        Optional.ofNullable(context.signupEntryId)
                .flatMap(signupService::get)
                .ifPresent(signupService::delete);

        // The process is failed whether or not the wrapped cleanups succeeded.
        return ProcessResult.fail();
    }

    @Metadata
    public JsonNode getProcessMetadata(SignupContext context) {
        // customerId is null until createCustomer runs, so metadata taken earlier carries no
        // customer id.
        return ProcessUtils.getProcessMetadata(context.getCustomerId(), Signup.class.getName(), context.getSignupEntryId(), context.getOwnerIdentityId());
    }


    /**
     * Lombok generates getters, setters and a builder; pointing Jackson at that builder lets the
     * context be rebuilt from JSON. The fields are package-private, so SignupProcess sometimes
     * reads them directly instead of through getters.
     */
    @Data
    @Builder
    @JsonDeserialize(builder = SignupContext.SignupContextBuilder.class)
    public static class SignupContext implements SignupNetworkSupportService.NetworkContext {
        SubscriptionType subscriptionType;
        UUID ownerIdentityId;
        UUID signupEntryId;
        UUID customerId;
        Organization organization;
        UUID billingAccountId;
        UUID networkGroupId;
        UUID networkId;
        String redirectURL;
        /**
         * A primitive int, so it defaults to 0 when the builder does not set it; signup resets it
         * to 0 as well.
         */
        int billingRetryAttempts;

        /**
         * The empty prefix matches Lombok's builder methods, which are named exactly after the
         * fields, with no "with" prefix.
         */
        @JsonPOJOBuilder(withPrefix = "")
        public static class SignupContextBuilder {}
    }
}

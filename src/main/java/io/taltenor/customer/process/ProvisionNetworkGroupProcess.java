/*
 * Provisions network access for an existing customer as a chain of annotated steps whose order is
 * fixed by the @Next annotations: resolve the customer's organization and billing account, create
 * or reuse a network group through a subprocess, register it for billing, grant default roles,
 * then finish. Each step reads values stored on the shared ProvisionNetworkGroupContext by earlier
 * steps, so the steps only work in this order. getProcessMetadata reports the network group id
 * that the creation step stores on the same context.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@io.taltenor.processing.stereotypes.Process(value = "Provision Network Group", description = "{{'Provision Networking for: ' + #context.getCustomerName()}}")
public class ProvisionNetworkGroupProcess {

  private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
  private final SignupBillingSupportService signupBillingSupportService;
  private final CustomerService customerService;
  private final CustomerResourceAssignmentService customerResourceAssignmentService;
  private final SystemNoteService systemNoteService;
  private final CreateCustomerNetworkProcess createCustomerNetworkProcess;

  public ProvisionNetworkGroupProcess(
      SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService,
      SignupBillingSupportService signupBillingSupportService,
      CustomerService customerService,
      CustomerResourceAssignmentService customerResourceAssignmentService,
      SystemNoteService systemNoteService,
      CreateCustomerNetworkProcess createCustomerNetworkProcess) {
    this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
    this.signupBillingSupportService = signupBillingSupportService;
    this.customerService = customerService;
    this.customerResourceAssignmentService = customerResourceAssignmentService;
    this.systemNoteService = systemNoteService;
    this.createCustomerNetworkProcess = createCustomerNetworkProcess;
  }

  /**
   * Takes the first Organization and the first BillingAccount assignment for the customer and
   * stores both ids on the context for later steps, returning the customer. With no organization,
   * orElseThrow() raises NoSuchElementException. With no billing account, it logs a warning and
   * throws IllegalArgumentException, so the process stops before any network is created.
   */
  @Step("Enable Network Access")
  @Next("createNetworkGroup")
  public ProcessResult<Customer> provisionNetworkGroup(ProvisionNetworkGroupContext context) {

    // If the customer has several organization assignments, only the first one that find returns
    // is used.
    UUID organizationId = customerResourceAssignmentService
        .find(FindCustomerResourceAssignment.by()
            .customerId(context.getCustomerId())
            .resourceType(ResourceType.Organization)
            .build())
        .stream()
        .map(CustomerResourceAssignment::getResourceId)
        .findFirst()
        .orElseThrow();
    context.setOrganizationId(organizationId);

    UUID billingAccountId = customerResourceAssignmentService
        .find(FindCustomerResourceAssignment.by()
            .customerId(context.getCustomerId())
            .resourceType(ResourceType.BillingAccount)
            .build())
        .stream()
        .map(CustomerResourceAssignment::getResourceId)
        .findFirst()
        .orElseThrow(() -> {
          log.warn("Customer {} does not have a billing account and therefore cannot provision a network group to it.", context.getCustomerId());
          return new IllegalArgumentException("No billing account found for customer %s".formatted(context.getCustomerId()));
        });
    context.setBillingAccountId(billingAccountId);
    return ProcessResult.value(customerService.getById(context.getCustomerId())).success();
  }

  /**
   * Builds the subprocess context from the customer fields and the billing account id stored by
   * the previous step. The converter stores the resulting network group id on the context, which
   * is the value getProcessMetadata reports.
   */
  @Step(value = "Create Network Group", updatesMetadata = true)
  @Next("updateBillingWithNetworkGroup")
  private ProcessResult<NetworkGroup> createNetworkGroup(
      ProvisionNetworkGroupContext context) {

    var createNetworkContext = new CreateCustomerNetworkProcess.CreateNetworkContext(
        context.getCustomerId(),
        context.getCustomerName(),
        context.getOwnerIdentityId());

    // V8 is the default, and only a null provider switches it to NONE. For example, a context with
    // a provider but no region keeps V8, passes the provider on, and leaves the region unset.
    createNetworkContext.setNetworkType(NetworkType.V8);
    createNetworkContext.setBillingAccountId(context.getBillingAccountId());
    Optional.ofNullable(context.getProvider())
        .ifPresentOrElse(createNetworkContext::setProvider, () -> {
          createNetworkContext.setNetworkType(NetworkType.NONE);
        });
    Optional.ofNullable(context.getRegion())
        .ifPresent(createNetworkContext::setRegion);

    // A billing account without a known subscription type falls back to TRIAL instead of failing
    // the step.
    var subscriptionType = signupBillingSupportService.lookupSubscriptionTypeForBillingAccountId(
            context.getBillingAccountId())
        .orElseGet(() -> {
          log.warn("No subscriptionType could be located for Customer {}. Defaulting to TRIAL",
              context.getCustomerId());
          return SubscriptionType.TRIAL;
        });
    createNetworkContext.setSubscriptionType(subscriptionType);

    // The supplier runs the get-or-create subprocess, and the converter turns its result into this
    // step's result. An unsuccessful result throws IllegalStateException before anything is
    // recorded.
    return ProcessResult.<NetworkGroup>subprocess(
            () -> {
              return createCustomerNetworkProcess.getOrCreateNetworkGroupAndNetwork(
                  createNetworkContext);
            })
        .converter(result -> {
          if (!result.isSuccessful()) {
            throw new IllegalStateException("Unable to create NetworkGroup");
          }

          NetworkGroup networkGroup = Optional.ofNullable(result.getValue())
              .map(NetworkGroup.class::cast)
              .orElseThrow(() -> new IllegalStateException("Unable to create NetworkGroup"));

          // A successful result with no value aborts the step too, so the billing and role steps
          // never run with a null network group id.
          context.setNetworkGroupId(networkGroup.getId());

          // Records the network group against the customer, stamped with the current time and
          // attributed to the owner identity.
          customerResourceAssignmentService.create(new CreateCustomerResourceAssignment(
                  context.getCustomerId(),
                  ResourceType.NetworkGroup,
                  context.getNetworkGroupId(),
                  "NetworkGroup access added",
                  Instant.now(),
                  null,
                  false),
              context.getOwnerIdentityId());

          log.info("Using Network Group {}", networkGroup);

          return ProcessResult.value(networkGroup).success();
        })
        .build();
  }

  /**
   * Registers the network group as a billable resource by customer id, not by the billing account
   * id held on the context.
   */
  @Step("Add Network Group to Billing")
  @Next("updateDefaultRoles")
  private void updateBillingWithNetworkGroup(ProvisionNetworkGroupContext context) {
    // Uses the id stored by createNetworkGroup.
    signupBillingSupportService.assignBillableResourceUsingCustomerId(
        context.getCustomerId(),
        context.getNetworkGroupId(),
        BillableResourceType.NETWORK_GROUP
    );
  }

  @Step("Update Default Roles")
  @Next("finish")
  private void updateDefaultRoles(ProvisionNetworkGroupContext context) {
    // Grants roles for the network group within the organization resolved by the first step. A
    // null network group id can't reach here, because the converter throws first.
    signupAuthAndIdentitySupportService.addAdminStdRoleAndGrantDefaultRole(
        context.getOrganizationId(),
        context.getNetworkGroupId(),
        ResourceType.NetworkGroup);

    // This ResourceType is the system-notes enum, which is why it is fully qualified next to the
    // assignment ResourceType imported above.
    systemNoteService.addNote(
        io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
        context.getCustomerId(),
        "Default-role grant added for NetworkGroup administration",
        context.getOwnerIdentityId()
    );

    log.info("Default Roles updated for: {}", context.getCustomerName());
  }


  @Step("Finish")
  private void finish(ProvisionNetworkGroupContext context) {
    log.debug("Finished Frontdoor provisioning process for {}", context.getCustomerName());
  }

  /**
   * Until createNetworkGroup has run, the network group id passed here is null.
   */
  @Metadata
  public JsonNode getProcessMetadata(ProvisionNetworkGroupContext context) {
    return ProcessUtils.getProcessMetadata(
        context.getCustomerId(),
        NetworkGroup.class.getName(),
        context.getNetworkGroupId(),
        context.getOwnerIdentityId()
    );
  }

  @Data
  @Builder
  @AllArgsConstructor(access = AccessLevel.PACKAGE)
  @JsonDeserialize(builder = ProvisionNetworkGroupContext.ProvisionNetworkGroupContextBuilder.class)
  public static class ProvisionNetworkGroupContext {

    /**
     * Required: every step reads this id.
     */
    @NonNull UUID customerId;
    @NonNull String customerName;
    @NonNull UUID ownerIdentityId;
    /**
     * Optional input: when null, the network type becomes NONE.
     */
    String provider;
    String region;
    /**
     * Filled in by the first step, not by the caller.
     */
    UUID organizationId;
    UUID billingAccountId;
    /**
     * Set by the createNetworkGroup converter. It is read by the billing, role and metadata code.
     */
    UUID networkGroupId;

    /**
     * An empty prefix matches the builder's unprefixed methods such as customerId(...), so JSON
     * property names map directly to them.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ProvisionNetworkGroupContextBuilder {
    }
  }
}

/*
 * Provisions self-hosted software access for an existing customer as a chain of process steps
 * linked by @Next: createSoftwareAccess, then updateBillingWithOnPrem, updateDefaultRoles,
 * addExternalAccounts and finish. A shared ProvisionSoftwareAccessContext brings in the customer
 * id, name and owner identity. The first step stores the organization id and the new software
 * access id on that context, and the later steps read them from it, so they depend on the first
 * step having run.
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
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.identity.IdentityClient;
import io.taltenor.customer.external.identity.domain.Organization;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Process(
    value = "Provision Software Access",
    description = "{{'Provision Software Access for: ' + #context.getCustomerName()}}")
@Slf4j
public class ProvisionSoftwareAccessProcess {

  private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
  private final SignupSoftwareAccessSupportService signupSoftwareAccessSupportService;
  private final SignupBillingSupportService signupBillingSupportService;
  private final CustomerService customerService;
  private final CustomerResourceAssignmentService customerResourceAssignmentService;
  private final SystemNoteService systemNoteService;
  private final IdentityClient identityClient;

  public ProvisionSoftwareAccessProcess(
      final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService,
      final SignupSoftwareAccessSupportService signupSoftwareAccessSupportService,
      final SignupBillingSupportService signupBillingSupportService,
      final CustomerService customerService,
      final CustomerResourceAssignmentService customerResourceAssignmentService,
      final SystemNoteService systemNoteService,
      final IdentityClient identityClient) {
    this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
    this.signupSoftwareAccessSupportService = signupSoftwareAccessSupportService;
    this.signupBillingSupportService = signupBillingSupportService;
    this.customerService = customerService;
    this.customerResourceAssignmentService = customerResourceAssignmentService;
    this.systemNoteService = systemNoteService;
    this.identityClient = identityClient;
  }

  /**
   * Only this step sets the context's organization and software access ids. It returns the
   * customer freshly loaded by id. It is marked as updating metadata, and the software access id
   * it stores is one of the values getProcessMetadata reads.
   */
  @Next("updateBillingWithOnPrem")
  @Step(value = "Enable Self-Hosted Access", updatesMetadata = true)
  public ProcessResult<Customer> createSoftwareAccess(final ProvisionSoftwareAccessContext context) {

    // If the customer has several Organization assignments, the one used depends on the order find
    // returns. If there are none, orElseThrow throws NoSuchElementException before any software
    // access is created.
    final var organizationId =
        customerResourceAssignmentService
            .find(
                FindCustomerResourceAssignment.by()
                    .customerId(context.getCustomerId())
                    .resourceType(ResourceType.Organization)
                    .build())
            .stream()
            .map(CustomerResourceAssignment::getResourceId)
            .findFirst()
            .orElseThrow();

    // Stored on the context because updateDefaultRoles and addExternalAccounts read the
    // organization id from there.
    context.setOrganizationId(organizationId);

    final var softwareAccess =
        signupSoftwareAccessSupportService.createSoftwareAccess(
            context.getCustomerName(), context.getOwnerIdentityId());

    // Records the new access as a SoftwareAccess resource of the customer, with the owner identity
    // passed as the acting identity.
    customerResourceAssignmentService.create(
        new CreateCustomerResourceAssignment(
            context.getCustomerId(),
            ResourceType.SoftwareAccess,
            softwareAccess.getId(),
            "Software Access added",
            Instant.now(),
            null,
            false),
        context.getOwnerIdentityId());

    // Billing, role grants, external accounts and metadata all read this id. It stays null if this
    // step fails before reaching this line.
    context.setSoftwareAccessId(softwareAccess.getId());

    return ProcessResult.value(customerService.getById(context.getCustomerId())).success();
  }

  /**
   * Registers the software access created in the first step as an ON_PREM billable resource,
   * located by customer id.
   */
  @Next("updateDefaultRoles")
  @Step("Add Self-Hosted to Billing")
  private void updateBillingWithOnPrem(final ProvisionSoftwareAccessContext context) {

    signupBillingSupportService.assignBillableResourceUsingCustomerId(
        context.getCustomerId(), context.getSoftwareAccessId(), BillableResourceType.ON_PREM);
  }

  /**
   * Grants roles on the software access within the customer's organization, then leaves a system
   * note on the customer authored by the owner identity.
   */
  @Next("addExternalAccounts")
  @Step("Update Default Roles")
  private void updateDefaultRoles(final ProvisionSoftwareAccessContext context) {

    signupAuthAndIdentitySupportService.addAdminStdRoleAndGrantDefaultRole(
        context.getOrganizationId(),
        context.getSoftwareAccessId(),
        ResourceType.SoftwareAccess);

    // Fully qualified because this is the system-notes ResourceType, not the assignment
    // ResourceType imported above.
    systemNoteService.addNote(
        io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
        context.getCustomerId(),
        "Default-role grant added for Software Access administration",
        context.getOwnerIdentityId());

    log.info("Default Roles updated for: {}", context.getCustomerName());
  }

  @Next("finish")
  @Step("Add External Accounts")
  private void addExternalAccounts(final ProvisionSoftwareAccessContext context) {

    // An organization unknown to the identity client raises IllegalStateException naming the
    // customer, so no external accounts are provisioned.
    final var orgLabel =
        identityClient
            .getOrganizationById(context.getOrganizationId())
            .map(Organization::getLabel)
            .orElseThrow(
                () ->
                    new IllegalStateException(
                        "Organization label not found for customer: %s"
                            .formatted(context.getCustomerId())));

    signupSoftwareAccessSupportService.provisionExternalAccounts(
        orgLabel,
        CustomerProfileService.CustomerProfileType.ON_PREM,
        context.getSoftwareAccessId(),
        context.getOwnerIdentityId());
  }

  @Step("Finish")
  private void finish(final ProvisionSoftwareAccessContext context) {
    log.debug("Finished Software Access provisioning process for {}", context.getCustomerName());
  }

  /**
   * Builds the process metadata from the customer id, the SoftwareAccess class name, the software
   * access id and the owner identity. The software access id is null until the first step sets it.
   */
  @Metadata
  public JsonNode getProcessMetadata(final ProvisionSoftwareAccessContext context) {
    return ProcessUtils.getProcessMetadata(
        context.getCustomerId(),
        SoftwareAccess.class.getName(),
        context.getSoftwareAccessId(),
        context.getOwnerIdentityId());
  }

  @Builder
  @Data
  @JsonDeserialize(
      builder = ProvisionSoftwareAccessProcess.ProvisionSoftwareAccessContext.ProvisionSoftwareAccessContextBuilder.class)
  public static class ProvisionSoftwareAccessContext {
    @NonNull UUID customerId;
    @NonNull String customerName;
    @NonNull UUID ownerIdentityId;
    UUID organizationId;
    UUID softwareAccessId;

    /**
     * An empty prefix matches Lombok's builder methods, such as customerId(...), to JSON property
     * names. Lombok fills in the empty class body.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class ProvisionSoftwareAccessContextBuilder {}
  }
}

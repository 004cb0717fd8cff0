/*
 * Removes one enabled feature (a frontdoor, software access, network group or customer-connect
 * provider) from a customer as a chain of steps linked by the @Next annotations. removeFeature
 * fills in the lookups, removeResources deletes the underlying resource, removeBillableResource
 * drops the matching billing entries, removeRoles revokes the role grants and writes a system
 * note, and finish end-dates the assignments. Every step reads and writes one shared
 * RemoveFeatureContext. Later steps depend on the ids and codes that removeFeature stores there,
 * so that step must run first. getProcessMetadata describes the run from the same context.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.assignment.UpdateCustomerResourceAssignment;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccessService;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.customerconnect.CustomerConnectClient;
import io.taltenor.customer.external.customerconnect.domain.Provider;
import io.taltenor.customer.external.frontdoor.FrontdoorClient;
import io.taltenor.customer.external.frontdoor.domain.Frontdoor;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@io.taltenor.processing.stereotypes.Process(
  value = "Remove Feature",
  description = "{{'Remove Feature ' + #context.getResourceType().name() + ' from Customer: ' + #context.getCustomerName()}}"
)
public class RemoveFeatureProcess {

  /**
   * Collaborators supplied through the constructor; each step uses only the few it needs.
   */
  private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
  private final CustomerService customerService;
  private final CustomerResourceAssignmentService customerResourceAssignmentService;
  private final SystemNoteService systemNoteService;
  private final SoftwareAccessService softwareAccessService;
  private final CustomerConnectClient customerConnectClient;
  private final FrontdoorClient frontdoorClient;
  private final NetworkGroupClient networkGroupClient;
  private final NetworkClient networkClient;
  private final BillingServiceClient billingServiceClient;
  private final DeleteCustomerNetworkProcess deleteCustomerNetworkProcess;

  public RemoveFeatureProcess(
    SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService,
    CustomerService customerService,
    CustomerResourceAssignmentService customerResourceAssignmentService,
    SystemNoteService systemNoteService,
    SoftwareAccessService softwareAccessService,
    CustomerConnectClient customerConnectClient,
    FrontdoorClient frontdoorClient,
    NetworkGroupClient networkGroupClient,
    NetworkClient networkClient,
    BillingServiceClient billingServiceClient,
    DeleteCustomerNetworkProcess deleteCustomerNetworkProcess
  ) {
    this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
    this.customerService = customerService;
    this.customerResourceAssignmentService = customerResourceAssignmentService;
    this.systemNoteService = systemNoteService;
    this.softwareAccessService = softwareAccessService;
    this.customerConnectClient = customerConnectClient;
    this.frontdoorClient = frontdoorClient;
    this.networkGroupClient = networkGroupClient;
    this.networkClient = networkClient;
    this.billingServiceClient = billingServiceClient;
    this.deleteCustomerNetworkProcess = deleteCustomerNetworkProcess;
  }

  /**
   * First step of the chain. It resolves the customer's organization id and the feature's resource
   * id from the customer's resource assignments, then records the per-feature codes that the
   * billing and role steps use. If either assignment is missing, it throws
   * IllegalArgumentException before anything is changed.
   */
  @Step(value = "Remove Customer Feature", updatesMetadata = true)
  @Next("removeResources")
  public ProcessResult<Customer> removeFeature(final RemoveFeatureContext context) {
    log.info(
      "Removing feature {} from Customer: {}",
      context.getResourceType().name(),
      context.getCustomerName()
    );

    // If the customer has several Organization assignments, only the first one returned by find is
    // used.
    context.setOrganizationId(customerResourceAssignmentService
      .find(FindCustomerResourceAssignment
        .by()
        .customerId(context.getCustomerId())
        .resourceType(ResourceType.Organization)
        .build()
      ).stream()
      .map(CustomerResourceAssignment::getResourceId)
      .findFirst()
      .orElseThrow(() -> new IllegalArgumentException(
        "Customer %s does not have an organization".formatted(context.getCustomerId())
      ))
    );

    // The assignment of the requested feature type gives the resource that later steps delete,
    // bill against, revoke roles for and end-date.
    context.setResourceId(customerResourceAssignmentService
      .find(FindCustomerResourceAssignment
        .by()
        .customerId(context.getCustomerId())
        .resourceType(context.getResourceType())
        .build()
      ).stream()
      .map(CustomerResourceAssignment::getResourceId)
      .findFirst()
      .orElseThrow(() -> new IllegalArgumentException(
        "Customer %s not currently enabled for %s".formatted(
          context.getCustomerId(),
          context.getResourceType()
        )
      ))
    );

    // Maps the feature to its role domain code, its role resource-type code and its billing type.
    // For example, SoftwareAccess yields "io.taltenor.management", "software-access" and ON_PREM.
    // Any other type throws here, after the two lookups have already run.
    switch (context.getResourceType()) {
      case Frontdoor -> {
        context.setDomainCode("io.taltenor.app");
        context.setResourceTypeCode("frontdoor");
        context.setBillableResourceType(BillableResourceType.FRONTDOOR);
      }
      case SoftwareAccess -> {
        context.setDomainCode("io.taltenor.management");
        context.setResourceTypeCode("software-access");
        context.setBillableResourceType(BillableResourceType.ON_PREM);
      }
      case NetworkGroup -> {
        context.setDomainCode("io.taltenor.network");
        context.setResourceTypeCode("network-group");
        context.setBillableResourceType(BillableResourceType.NETWORK_GROUP);
      }
      case CustomerConnect -> {
        context.setDomainCode("io.taltenor.app");
        context.setResourceTypeCode("connect-provider");
        context.setBillableResourceType(BillableResourceType.CUSTOMER_CONNECT);
      }
      default -> throw new IllegalArgumentException(
        "Removal of feature not supported for resource type: " + context.getResourceType()
      );
    }

    // The step's value is the customer reloaded by id, not anything derived from the removal.
    return ProcessResult.value(customerService.getById(context.getCustomerId())).success();
  }


  /**
   * Dispatches on the same four types that removeFeature accepts, so the default branch is reached
   * only if the two switches disagree.
   */
  @Step("Remove Feature")
  @Next("removeBillableResource")
  private ProcessResult<Void> removeResources(RemoveFeatureContext context) {
    return switch (context.getResourceType()) {
      case Frontdoor -> removeFrontdoor(context);
      case SoftwareAccess -> removeSoftwareAccess(context);
      case NetworkGroup -> removeNetworkGroup(context);
      case CustomerConnect -> removeCustomerConnect(context);
      default -> throw new IllegalArgumentException(
        "Removal of feature not supported for resource type: " + context.getResourceType()
      );
    };
  }

  @Step("Remove Billable Resource")
  @Next("removeRoles")
  private void removeBillableResource(RemoveFeatureContext context) {
    // Uses the first BillingAccount assignment, if any. A billable resource is deleted only when
    // its type, resource id and missing deletedAt all match, so entries for other features or
    // already-deleted entries are left alone. A customer without a billing account gets a warning
    // instead of a failure, and the chain continues.
    customerResourceAssignmentService
      .find(FindCustomerResourceAssignment
        .by()
        .customerId(context.getCustomerId())
        .resourceType(ResourceType.BillingAccount)
        .build()
      ).stream()
      .map(CustomerResourceAssignment::getResourceId)
      .findFirst()
      .ifPresentOrElse(
        billingAccountId -> billingServiceClient.findBillableResourcesByAccountId(billingAccountId).stream()
          .filter(br -> br.getResourceType() == context.getBillableResourceType())
          .filter(br -> br.getResourceId().equals(context.getResourceId()))
          .filter(br -> br.getDeletedAt() == null)
          .forEach(br -> billingServiceClient.deleteBillableResource(br.getId())),
        () -> log.warn("Customer {} does not have a billing account", context.getCustomerId())
      );
  }

  @Step("Remove Authorization Roles")
  @Next("finish")
  private void removeRoles(RemoveFeatureContext context) {
    // Relies on organizationId, domainCode, resourceTypeCode and resourceId, which were all set in
    // removeFeature.
    signupAuthAndIdentitySupportService.removeStandardAndDefaultRoles(
      context.getOrganizationId(),
      context.getDomainCode(),
      context.getResourceTypeCode(),
      context.getResourceId()
    );
    // The note is filed under the Customer type from the sysnotes package, which is a different
    // ResourceType from the assignment enum used elsewhere in this class.
    systemNoteService.addNote(
      io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
      context.getCustomerId(),
      "Default-role grant removed for %s administration".formatted(context.getResourceType()),
      context.getOwnerIdentityId()
    );
  }

  /**
   * Last step. It looks up assignments by resource id and type, with no customer filter, so every
   * assignment to that resource is end-dated, not just this customer's.
   */
  @Step("Finish")
  private void finish(RemoveFeatureContext context) {
    // endAt is given the supplier Instant::now, not a fixed instant.
    customerResourceAssignmentService
      .find(FindCustomerResourceAssignment
        .by()
        .resourceId(context.getResourceId())
        .resourceType(context.getResourceType())
        .build()
      ).forEach(cra -> customerResourceAssignmentService.update(cra, 
        UpdateCustomerResourceAssignment.builder().endAt(Instant::now).build(),
        context.getOwnerIdentityId()
      ));
    log.debug("Finished resource removal process for {}", context.getCustomerName());
  }


  /**
   * Does nothing if the provider is missing or already deleted. Otherwise it deletes the provider
   * first and then its V8 network. A network that is absent or already deleted is only logged, so
   * repeating the step does not fail on it.
   */
  private ProcessResult<Void> removeCustomerConnect(RemoveFeatureContext context) {
    customerConnectClient.getProviderById(context.getResourceId())
      .filter(p -> p.getDeletedAt() == null)
      .ifPresent(p -> {
        log.info("Deleting provider: {}", p.getId());
        customerConnectClient.deleteProvider(p.getId());
        log.info("Provider: {} deleted", p.getId());
        networkClient.getNetworkById(p.getNetworkId(), NetworkType.V8)
          .ifPresentOrElse(
            network -> {
              if (network.getDeletedAt() != null) {
                log.info("Network {} for provider {} is already deleted, skipping delete", p.getNetworkId(), p.getId());
                return;
              }
              networkClient.deleteNetwork(p.getNetworkId(), NetworkType.V8);
              log.info("Deleted network {} for provider {}", p.getNetworkId(), p.getId());
            },
            () -> {
              log.warn("Network {} for provider {} was not found, skipping delete", p.getNetworkId(), p.getId());
            }
          );
      });
    return ProcessResult.success();
  }

  /**
   * Deletes the frontdoor only if it exists and is not already deleted; a missing one is skipped
   * without a log entry.
   */
  private ProcessResult<Void> removeFrontdoor(RemoveFeatureContext context) {
    frontdoorClient.getFrontdoorById(context.getResourceId())
      .filter(fd -> fd.getDeletedAt() == null)
      .ifPresent(fd -> {
        log.info("Deleting frontdoor: {}", fd.getId());
        frontdoorClient.deleteFrontdoor(fd.getId());
        log.info("Frontdoor: {} deleted", fd.getId());
      });

    return ProcessResult.success();
  }

  /**
   * Deletes the software access record on behalf of the owner identity. A record that is absent or
   * already deleted gets a warning and still counts as success.
   */
  private ProcessResult<Void> removeSoftwareAccess(RemoveFeatureContext context) {
    softwareAccessService.get(context.getResourceId())
      .filter(sw -> sw.getDeletedAt() == null)
      .ifPresentOrElse(sw -> {
        log.info("Deleting Software Access: {}", sw);
        softwareAccessService.delete(sw, context.getOwnerIdentityId());
      }, () -> log.warn("Software Access with id {} not found or already deleted", context.getResourceId()));

    return ProcessResult.success();
  }

  /**
   * Runs DeleteCustomerNetworkProcess as a subprocess for the networks in the group. The converter
   * deletes the group itself only after that subprocess succeeds; otherwise it throws
   * IllegalStateException, so the group is never removed while the networks it holds could not be
   * deleted.
   */
  private ProcessResult<Void> removeNetworkGroup(RemoveFeatureContext context) {
    var deleteNetworkContext = DeleteCustomerNetworkProcess.DeleteNetworkContext.builder()
      .customerId(context.getCustomerId())
      .identityId(context.getOwnerIdentityId())
      .networkGroupId(context.getResourceId())
      .build();
    return ProcessResult.subprocess(
        () -> deleteCustomerNetworkProcess.deleteCustomerNetworks(deleteNetworkContext))
      .converter(result -> {
        if (!result.isSuccessful()) {
          throw new IllegalStateException("Unable to delete customer networks");
        }
        networkGroupClient.deleteNetworkGroup(context.getResourceId());
        return ProcessResult.success();
      })
      .build();
  }

  /**
   * Metadata names the domain class of the removed resource. For example, CustomerConnect gives
   * Provider's class name, and any type outside the four handled ones falls back to
   * CustomerResourceAssignment.
   */
  @Metadata
  public JsonNode getProcessMetadata(RemoveFeatureContext context) {
    var customerId = context.getCustomerId();
    var name = switch (context.getResourceType()) {
      case Frontdoor -> Frontdoor.class.getName();
      case SoftwareAccess -> SoftwareAccess.class.getName();
      case NetworkGroup -> NetworkGroup.class.getName();
      case CustomerConnect -> Provider.class.getName();
      default -> CustomerResourceAssignment.class.getName();
    };
    return ProcessUtils.getProcessMetadata(customerId, name, context.getResourceId(), context.getOwnerIdentityId());
  }

  /**
   * State shared by all steps. The first four fields are inputs. Lombok rejects a null customerId,
   * customerName or ownerIdentityId when the object is built, but resourceType carries only a
   * jakarta constraint, which is enforced only where bean validation actually runs.
   */
  @Data
  @Builder
  @Jacksonized
  public static class RemoveFeatureContext {
    @NonNull
    UUID customerId;
    @NonNull
    String customerName;
    @NotNull
    ResourceType resourceType;
    @NonNull
    UUID ownerIdentityId;

    /**
     * The fields from here down are outputs of removeFeature, and they stay null until that step
     * has run.
     */
    UUID organizationId;
    UUID resourceId;
    String domainCode;
    String resourceTypeCode;
    BillableResourceType billableResourceType;
  }
}

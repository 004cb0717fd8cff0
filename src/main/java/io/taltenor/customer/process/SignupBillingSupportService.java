/*
 * Connects signup steps to the billing service and to the customer's resource assignments. A
 * customer's billing account is the first assignment of type BillingAccount found for that
 * customer, and both billable-resource assignment by customer id and network group removal find
 * the account that way. The bypass flag is read once at construction. It makes onboarding return
 * null and makes both assignment methods do nothing, while removal, deactivation and subscription
 * lookup still call the billing client.
 */
package io.taltenor.customer.process;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.BillableResourceType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SignupBillingSupportService {

  private final CustomerResourceAssignmentService customerResourceAssignmentService;
  private final BillingServiceClient billingServiceClient;
  private final boolean bypassBilling;

  @Autowired
  public SignupBillingSupportService(CustomerResourceAssignmentService customerResourceAssignmentService,
                                     BillingServiceClient billingServiceClient, @Value("${io.taltenor.customer.bypass_billing:false}") Boolean bypassBilling) {
    this.customerResourceAssignmentService = customerResourceAssignmentService;
    this.billingServiceClient = billingServiceClient;
    // Boolean.TRUE.equals turns a null property value into false, so only an explicit true enables
    // the bypass.
    this.bypassBilling = Boolean.TRUE.equals(bypassBilling);
  }

  public UUID onboardBillingSubscription(UUID organizationId, String organizationLabel, UUID parentAccountId,
                                         UUID billableResourceId, BillableResourceType billableResourceType) {

    if (bypassBilling) {
      log.debug("Bypassing onboarding billing subscription for: {}", organizationLabel);
      // Callers get a null billing account id when billing is bypassed, so they must handle null
      // rather than expect a UUID.
      return null;
    }

    return billingServiceClient.selfServiceOnboardBillingAccount(organizationId, organizationLabel, parentAccountId, billableResourceId, billableResourceType);
  }

  /**
   * If the customer has several billing account assignments, the one that comes first in the find
   * result is used. If there are none, an IllegalArgumentException carrying the customer id is
   * thrown.
   */
  public UUID getCustomerBillingAccountId(UUID customerId) {
    return customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
        .customerId(customerId)
        .resourceType(ResourceType.BillingAccount)
        .build())
      .stream()
      .findFirst()
      .map(CustomerResourceAssignment::getResourceId)
      .orElseThrow(() -> new IllegalArgumentException("Customer with id=%s does not have a billing account".formatted(customerId)));
  }

  public void assignBillableResourceUsingCustomerId(UUID customerId, UUID billableResourceId, BillableResourceType billableResourceType) {
    if (!bypassBilling) {
      // The billing account lookup runs only inside the guard, so while billing is bypassed a
      // customer without a billing account does not cause an exception here.
      billingServiceClient.createBillableResource(getCustomerBillingAccountId(customerId),
                                                  billableResourceId, billableResourceType);
    }

  }

  public void assignBillableResourceUsingBillingAccountId(UUID billingAccountId, UUID billableResourceId, BillableResourceType billableResourceType) {
    if (!bypassBilling) {
      billingServiceClient.createBillableResource(billingAccountId, billableResourceId, billableResourceType);
    }
  }

  public void removeNetworkGroupFromParentBillingAccount(UUID parentCustomerId, UUID networkGroupId) {
    // Unlike getCustomerBillingAccountId, a parent with no billing account yields an empty list
    // here instead of an exception, so nothing is deleted.
    var resources = customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
        .customerId(parentCustomerId)
        .resourceType(ResourceType.BillingAccount)
        .build())
      .stream()
      .findFirst()
      .map(CustomerResourceAssignment::getResourceId)
      .map(billingServiceClient::findBillableResourcesByAccountId)
      .orElse(List.of());
    // Every billable resource of type NETWORK_GROUP pointing at this network group is deleted, and
    // deletion uses the billable resource's own id, not the network group id.
    resources.stream()
      .filter(br -> br.getResourceType() == BillableResourceType.NETWORK_GROUP && networkGroupId.equals(br.getResourceId()))
      .forEach(br -> billingServiceClient.deleteBillableResource(br.getId()));
  }

  public void deactivateBillingAccount(UUID billingAccountId) {
    var account = billingServiceClient.deactivateBillingAccount(billingAccountId);
    log.debug("Deactivated account {}", account);
  }

  /**
   * Only the first contract is considered. No contracts gives an empty Optional, and Optional.map
   * also yields empty if the plan-name lookup returns null.
   */
  public Optional<SubscriptionType> lookupSubscriptionTypeForBillingAccountId(UUID billingAccountId) {
    return billingServiceClient.findContracts(billingAccountId)
      .stream()
      .findFirst()
      .map(contract -> SubscriptionType.findSubscriptionTypeByPlanName(contract.getProductName()));
  }
}

/*
 * Builds a usage report for a customer and its direct child customers. It first maps every network
 * group assigned to the parent or to a child onto the owning customer's id and name. It then asks
 * the billing client for that set of groups' usage over the requested time range. Each returned
 * group, or each network inside it, becomes one CustomerUsageItem. Rows are sorted by customer
 * name, and also by network name when per-network rows are produced.
 */
package io.taltenor.customer.domain.usage;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.FindCustomer;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.usage.NetworkGroupComponentUsageReport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CustomerUsageService {

    private final CustomerService customerService;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final BillingServiceClient billingServiceClient;

    public CustomerUsageService(CustomerService customerService,
                                CustomerResourceAssignmentService customerResourceAssignmentService,
                                BillingServiceClient billingServiceClient) {
        this.customerService = customerService;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.billingServiceClient = billingServiceClient;
    }

    /**
     * The parent is loaded before any lookup, and its id and name label its own groups. Rows for
     * groups owned by children carry the child's id and name instead of the parent's.
     */
    public List<CustomerUsageItem> getCustomerUsageReport(UUID customerId, FindCustomerUsage findCustomerUsage) {
        // Find parent
        Customer parentCustomer = customerService.getById(customerId);
        // Find all network groups associated to it
        Map<UUID,Pair<UUID, String>> networkGroupMap = new HashMap<>();
        // The parent's groups are stored first, so a group also assigned to a child is overwritten
        // below and reported under the child.
        customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(customerId)
                .resourceType(ResourceType.NetworkGroup)
                .build())
            .stream()
            .map(CustomerResourceAssignment::getResourceId)
            .forEach(ngId->{
                // Every group assigned directly to the parent is labelled with the parent's id and
                // name.
                networkGroupMap.put(ngId, Pair.of(parentCustomer.getId(), parentCustomer.getName()));
            });

        // Find all child customers associated to given customer
        Map<UUID,String> childCustomerMap =
                customerService.find(FindCustomer.by().parentCustomerId(customerId).build())
                    .stream()
                    .collect(Collectors.toMap(Customer::getId, Customer::getName));

        // add any/all child customer associated network groups to the result set
        if (!CollectionUtils.isEmpty(childCustomerMap)) {
            // The lookup covers only direct children, the customers whose parent id is the given
            // customer. Grandchildren are not collected. Collectors.toMap above throws if two
            // child customers share an id.
            customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                    .customerIds(childCustomerMap.keySet())
                    .resourceType(ResourceType.NetworkGroup)
                    .build())
                .forEach(cra->
                    networkGroupMap.put(cra.getResourceId(), Pair.of(
                            cra.getCustomerId(),
                            childCustomerMap.get(cra.getCustomerId()))
                    )
                );
        }
        List<CustomerUsageItem> usageItems = new ArrayList<>();
        // When no customer owns a group, the billing service is not called and an empty list is
        // returned.
        if (networkGroupMap.isEmpty()) {
          return usageItems;
        }
        // get network group usage for time range
        NetworkGroupComponentUsageReport billingUsage =
                billingServiceClient.getUsageReport(networkGroupMap.keySet(),
                                                    findCustomerUsage.getStartAt(),
                                                    findCustomerUsage.getEndAt());

        // A null billing report is treated as no usage, giving an empty report rather than a
        // failure.
        if (billingUsage == null) {
            return usageItems;
        }
        // from network group usage, determine customer usage
        billingUsage.getNetworkGroups().forEach(ng->{
            // get customer associated with network group
            Pair<UUID,String> customerData = networkGroupMap.get(ng.getNetworkGroupId());
            // The reference comparison with Boolean.TRUE makes a null flag behave like false, so
            // per-network rows are the default. Example: a group holding three networks yields one
            // summed row when the flag is true and three rows otherwise.
            if (Boolean.TRUE == findCustomerUsage.getHideNetworkUsage()) {
                usageItems.add(
                    CustomerUsageItem.builder()
                        .customerId(customerData.getFirst())
                        .customerName(customerData.getSecond())
                        .networkGroupId(ng.getNetworkGroupId())
                        .countIdentities(ng.getTotalComponents().getTotalIdentity())
                        .countCustomerHostedEdgeRouters(ng.getTotalComponents().getTotalRouterHostedByCustomer())
                        .countTalteNorHostedEdgeRouters(ng.getTotalComponents().getTotalRouterHostedByTalteNor())
                        .dataTransferredGB(ng.getTotalComponents().getTotalData())
                        .build()
                );
            } else {
                // Each network becomes its own row, repeating the owning customer and the network
                // group id.
                ng.getNetworks().forEach(network->{
                    // A missing network name is replaced with an empty string so that the
                    // network-name comparison in the sorter never meets null.
                    usageItems.add(
                        CustomerUsageItem.builder()
                            .customerId(customerData.getFirst())
                            .customerName(customerData.getSecond())
                            .networkGroupId(ng.getNetworkGroupId())
                            .networkId(network.getNetworkId())
                            .networkName(Optional.ofNullable(network.getNetworkName()).orElse(""))
                            .countIdentities(network.getIdentity())
                            .countCustomerHostedEdgeRouters(network.getRouterHostedByCustomer())
                            .countTalteNorHostedEdgeRouters(network.getRouterHostedByTalteNor())
                            .dataTransferredGB(network.getData())
                            .build()
                    );
                });
            }
        });
        // In group mode every row has a null networkName, so that mode sorts on customer name
        // alone to avoid comparing nulls. Stream sorting is stable, so rows with equal keys keep
        // the billing report's order.
        Comparator<CustomerUsageItem> usageSorter = Boolean.TRUE == findCustomerUsage.getHideNetworkUsage() ?
                Comparator.comparing(CustomerUsageItem::getCustomerName) :
                Comparator.comparing(CustomerUsageItem::getCustomerName).thenComparing(CustomerUsageItem::getNetworkName);
        // toList returns an unmodifiable list, unlike the mutable empty list returned by the early
        // exits.
        return usageItems.stream().sorted(usageSorter).toList();
    }
}

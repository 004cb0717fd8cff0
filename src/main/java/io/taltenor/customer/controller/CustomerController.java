/*
 * Serves one customer, the entitlements of its network groups, and changes to those entitlements
 * as HAL resources under /customers. The constructor registers link factories so that Customer and
 * Entitlement ids elsewhere in responses link back to this controller's GET endpoints. Each
 * handler fetches from CustomerService or EntitlementService and passes the result to
 * HalUtil.relink. Authorization comes from the constraint annotations on the id parameter, which
 * the class-level @Validated makes Spring check before the handler body runs.
 */
package io.taltenor.customer.controller;

import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerAuthRead;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.entitlement.Entitlement;
import io.taltenor.customer.domain.entitlement.EntitlementAuthUpdate;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.domain.entitlement.UpdateEntitlement;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn;

/**
 * A customer by id, and its entitlements (the network count limits of its network groups).
 */
@ApiDefaultResponses
@Tag(name = "Customer")
@Validated
@RestController
@RequestMapping(path = "/customers")
public class CustomerController {

    private final CustomerService customerService;
    private final EntitlementService entitlementService;

    public CustomerController(CustomerService customerService, EntitlementService entitlementService) {
        this.customerService = customerService;
        this.entitlementService = entitlementService;
        // Links to a Customer, e.g. from @Relation(to = Customer.class) fields, point at getCustomer;
        // an Entitlement's id is its customer's, so its links point at the customer's entitlements.
        HalUtil.registerLinkForIdFactory(Customer.class, (id, rel) -> WebMvcLinkBuilder
                .linkTo(methodOn(getClass()).getCustomer(id))
                .withRel(rel));
        HalUtil.registerLinkForIdFactory(Entitlement.class, (id, rel) -> WebMvcLinkBuilder
                .linkTo(methodOn(getClass()).getEntitlements(id))
                .withRel(rel));
    }

    @Operation(operationId = "get-customer",
            summary = "Retrieves a single Customer resource by ID",
            description = "The caller must have read permissions on the Customer.")
    @GetMapping("/{id}")
    public EntityModel<Customer> getCustomer(@CustomerAuthRead @PathVariable("id") UUID id) {
        // getById fills parentCustomerId and enabledProfiles before returning, and throws
        // ResourceNotFoundException when the id has no row.
        return HalUtil.relink(customerService.getById(id));
    }

    @Operation(operationId = "get-entitlements",
            summary = "Lists the entitlements of a Customer",
            description = "One entitlement per network group of the Customer. The caller must have read permissions on the Customer.")
    @GetMapping("/{id}/entitlements")
    public CollectionModel<EntityModel<Entitlement>> getEntitlements(@CustomerAuthRead @PathVariable("id") UUID id) {
        // Unlike the update below, this path does not load the Customer first; the entitlement
        // service receives only the id.
        return HalUtil.relink(entitlementService.getEntitlements(id));
    }

    @Operation(operationId = "update-entitlement",
            summary = "Updates the entitlement of a Customer",
            description = """
                Sets the maximum network count of one or all network groups of the Customer.
                The caller must have the update-entitlement permission on the parent Customer (on the Customer itself if it has no parent).
                """)
    @PutMapping("/{id}/entitlements")
    public EntityModel<Entitlement> updateEntitlement(@EntitlementAuthUpdate @PathVariable("id") UUID id,
                                                      @Valid @RequestBody UpdateEntitlement updateEntitlement) {
        // The customer is loaded first, with its derived parent id, so an unknown id fails with
        // ResourceNotFoundException before any entitlement is touched. By this point the @Valid
        // body and the update-entitlement permission on the id have already been checked.
        return HalUtil.relink(entitlementService.updateCustomerEntitlement(customerService.getById(id), updateEntitlement));
    }
}

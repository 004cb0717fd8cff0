/*
 * Provisions frontdoor access for an existing customer as a chain of process steps linked by
 * @Next: create the frontdoor, assign it to billing, grant default roles, then finish. The first
 * step finds the customer's organization, creates a V1 or V2 frontdoor, records it as a customer
 * resource assignment, and writes the organization and frontdoor ids onto the shared context.
 * Later steps and the metadata method read those ids from the context, so they depend on the first
 * step having run.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.external.billing.domain.BillableResourceType;
import io.taltenor.customer.external.frontdoor.domain.Frontdoor;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

@Slf4j
@io.taltenor.processing.stereotypes.Process(value = "Provision Frontdoor", description = "{{'Provision Frontdoor for: ' + #context.getCustomerName()}}")
public class ProvisionFrontdoorProcess {
    private final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService;
    private final SignupFrontdoorSupportService signupFrontdoorSupportService;
    private final SignupBillingSupportService signupBillingSupportService;
    private final CustomerService customerService;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final SystemNoteService systemNoteService;
    /**
     * Picks the frontdoor version only when the caller leaves it unset; the property defaults to
     * false, so V1 applies when it is absent.
     */
    private final boolean frontdoorV2Enabled;


    public  ProvisionFrontdoorProcess(
            final SignupAuthAndIdentitySupportService signupAuthAndIdentitySupportService,
            final SignupFrontdoorSupportService signupFrontdoorSupportService,
            final SignupBillingSupportService signupBillingSupportService,
            final CustomerService customerService,
            final CustomerResourceAssignmentService customerResourceAssignmentService,
            final SystemNoteService systemNoteService,
            @Value("${io.taltenor.customer.frontdoor.v2.enabled:false}") final boolean frontdoorV2Enabled) {
        this.signupAuthAndIdentitySupportService = signupAuthAndIdentitySupportService;
        this.signupFrontdoorSupportService = signupFrontdoorSupportService;
        this.signupBillingSupportService = signupBillingSupportService;
        this.customerService = customerService;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.systemNoteService = systemNoteService;
        this.frontdoorV2Enabled = frontdoorV2Enabled;
    }

    @Step(value = "Enable Frontdoor Access", updatesMetadata = true)
    @Next(value = "updateBillingWithFrontdoor")
    public ProcessResult<Customer> createFrontdoor(final ProvisionFrontdoorContext context) {
        // Takes whichever Organization assignment the lookup returns first; with none, orElseThrow
        // throws NoSuchElementException and the step fails before any frontdoor is created.
        final UUID organizationId = customerResourceAssignmentService
                .find(FindCustomerResourceAssignment.by()
                        .customerId(context.getCustomerId())
                        .resourceType(ResourceType.Organization)
                        .build())
                .stream()
                .map(CustomerResourceAssignment::getResourceId)
                .findFirst()
                .orElseThrow();

        // Stored on the context because updateDefaultRoles needs the organization id and does not
        // repeat this lookup.
        context.setOrganizationId(organizationId);

        // An explicit version from the caller wins; otherwise the configured default
        // applies (V2 when the v2 flag is enabled, else V1).
        final int frontdoorVersion = Optional.ofNullable(context.getFrontdoorVersion())
                .orElse(frontdoorV2Enabled ? 2 : 1);

        final Frontdoor frontdoor;
        // Only the value 2 takes the V2 path; for example a caller-supplied 3 falls through to the
        // V1 create, just like 1 or a null version with the flag off.
        if (frontdoorVersion == 2) {
            // V2 creation also needs the organization's label, so it is fetched from the identity
            // service first.
            final String organizationLabel = signupAuthAndIdentitySupportService.getOrganizationLabel(organizationId);
            frontdoor = signupFrontdoorSupportService.createFrontdoorV2(organizationId, organizationLabel);
        } else {
            frontdoor = signupFrontdoorSupportService.createFrontdoor(organizationId);
        }
        // Links the new frontdoor to the customer as a Frontdoor resource assignment, attributed
        // to the owner identity from the context.
        customerResourceAssignmentService.create(
                new CreateCustomerResourceAssignment(
                        context.getCustomerId(),
                        ResourceType.Frontdoor,
                        frontdoor.getId(),
                        "Frontdoor access added",
                        Instant.now(),
                        null,
                        false
                )
                , context.getOwnerIdentityId()
        );
        // The billing, role and metadata code all read this id, so it must be set before the step
        // returns.
        context.setFrontdoorId(frontdoor.getId());
        // Returns the customer reloaded by id as the step's success value.
        return ProcessResult.value(customerService.getById(context.getCustomerId())).success();
    }

    @Step(value = "Add Frontdoor to Billing")
    @Next(value = "updateDefaultRoles")
    private void updateBillingWithFrontdoor(final ProvisionFrontdoorContext context) {
        // Uses the frontdoor id set by createFrontdoor; if that step had not run, this would pass
        // null.
        signupBillingSupportService.assignBillableResourceUsingCustomerId(
                context.getCustomerId(),
                context.getFrontdoorId(),
                BillableResourceType.FRONTDOOR
        );
    }

    @Step(value = "Update Default Roles")
    @Next(value = "finish")
    private void updateDefaultRoles(final ProvisionFrontdoorContext context) {
        // Both ids here come from createFrontdoor, so this step only works after it has set them
        // on the context.
        signupAuthAndIdentitySupportService.addAdminStdRoleAndGrantDefaultRole(context.getOrganizationId(), context.getFrontdoorId(), ResourceType.Frontdoor);

        // Record the default-role grant as a system note on the customer.
        systemNoteService.addNote(
                io.taltenor.customer.domain.sysnotes.ResourceType.Customer,
                context.getCustomerId(),
                "Default-role grant added for Frontdoor administration",
                context.getOwnerIdentityId());

        log.info("Default Roles updated for: {}", context.getCustomerName());
    }

    @Step(value = "Finish")
    private void finish(final ProvisionFrontdoorContext context) {
        // Last step: it has no @Next, so the chain ends here.
        log.debug("Finished Frontdoor provisioning process for {}", context.getCustomerName());
    }

    @Data
    @Jacksonized
    @Builder
    public static class ProvisionFrontdoorContext {
        @NonNull
        UUID customerId;
        @NonNull
        String customerName;
        @NonNull
        UUID ownerIdentityId;
        Integer frontdoorVersion;
        UUID organizationId;
        UUID frontdoorId;
    }

    @Metadata
    public JsonNode getProcessMetadata(final ProvisionFrontdoorContext context) {
        // Frontdoor id is null until createFrontdoor sets it, so metadata built earlier carries no
        // frontdoor id.
        return ProcessUtils.getProcessMetadata(context.getCustomerId(), Frontdoor.class.getName(), context.getFrontdoorId(), context.getOwnerIdentityId());
    }
}

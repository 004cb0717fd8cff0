/*
 * Exposes REST operations under /customers that change a customer's lifecycle and features:
 * suspend, resume, onboard, offboard, provision and remove a feature, and read usage. Each
 * mutating action first checks its input, then looks up the customer or profile through the domain
 * services. It then builds a context object from the request plus the caller's identity from
 * AuthorizationContext and hands it to a process bean. The process result is passed through
 * HalUtil.relink before it is returned. Onboard, provision, remove and usage each have an
 * nf-validate twin that runs the same checks and returns the error set instead of acting.
 */
package io.taltenor.customer.controller;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.annotation.AuthAction;
import io.taltenor.auth.clientv2.annotation.AuthCreate;
import io.taltenor.common.util.controller.Validation;
import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.common.util.validation.BasicPattern;
import io.taltenor.common.util.validation.ValidEmail;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerAuthDelete;
import io.taltenor.customer.domain.customer.CustomerAuthRead;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.CustomerUtils;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.customerprofile.AuthUseProfile;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.customerprofile.FindCustomerProfile;
import io.taltenor.customer.domain.usage.CustomerUsageItem;
import io.taltenor.customer.domain.usage.CustomerUsageService;
import io.taltenor.customer.domain.usage.FindCustomerUsage;
import io.taltenor.customer.external.customerconnect.CustomerConnectClient;
import io.taltenor.customer.external.identity.IdentityClient;
import io.taltenor.customer.external.identity.domain.Identity;
import io.taltenor.customer.process.OffboardCustomerProcess;
import io.taltenor.customer.process.OnboardCustomerProcess;
import io.taltenor.customer.process.ProvisionCustomerConnectProcess;
import io.taltenor.customer.process.ProvisionFrontdoorProcess;
import io.taltenor.customer.process.ProvisionNetworkGroupProcess;
import io.taltenor.customer.process.ProvisionSoftwareAccessProcess;
import io.taltenor.customer.process.RemoveFeatureProcess;
import io.taltenor.customer.process.ResumeCustomerProcess;
import io.taltenor.customer.process.SuspendCustomerProcess;
import io.taltenor.customer.validation.CustomerChildCustomerValidator;
import io.taltenor.customer.validation.CustomerConnectCreationValidator;
import io.taltenor.customer.validation.CustomerLeafCustomerValidator;
import io.taltenor.customer.validation.CustomerNameUniqueValidator;
import io.taltenor.customer.validation.NetworkCreationValidator;
import io.taltenor.customer.validation.OrganizationIdPExistsValidator;
import io.taltenor.customer.validation.OrganizationLabelUniqueValidator;
import io.taltenor.customer.validation.ProviderAndRegionValidator;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.links.Link;
import io.swagger.v3.oas.annotations.links.LinkParameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.Validator;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.validation.groups.Default;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@ApiDefaultResponses
@Tag(name = "Customer Operations")
@Validated
@RestController
@RequestMapping(path = "/customers")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CustomerOperationsController implements Validation {
    /**
     * Shared label and JSON path that put every resourceType error from the provision and remove
     * validators on the same request field.
     */
    private static final String RESOURCE_TYPE_LABEL = "resourceType";
    private static final String RESOURCE_TYPE_PATH = "$.resourceType";

    /**
     * Domain services used for lookups inside both the action methods and their nf-validate twins,
     * so a validation call touches the same data the action later reads.
     */
    private final CustomerService customerService;
    private final CustomerResourceAssignmentService customerResourceAssignmentService;
    private final CustomerProfileService customerProfileService;
    private final CustomerUsageService customerUsageService;
    private final IdentityClient identityClient;

    /**
     * Process beans that carry out each lifecycle change; the controller only builds their context
     * objects and never mutates a customer itself.
     */
    private final ResumeCustomerProcess resumeCustomerProcess;

    private final SuspendCustomerProcess suspendCustomerProcess;

    private final OnboardCustomerProcess onboardCustomerProcess;

    private final OffboardCustomerProcess offboardCustomerProcess;

    private final ProvisionCustomerConnectProcess provisionCustomerConnectProcess;

    private final ProvisionFrontdoorProcess provisionFrontdoorProcess;

    private final ProvisionSoftwareAccessProcess provisionSoftwareAccessProcess;
    private final ProvisionNetworkGroupProcess provisionNetworkGroupProcess;

    private final RemoveFeatureProcess removeFeatureProcess;

    /**
     * Used only during CustomerConnect provisioning validation, to reject a customer whose name is
     * already taken by an existing Customer Connect provider.
     */
    private final CustomerConnectClient customerConnectClient;

    /**
     * Supplies the subscription-type lookup behind the self-service check in suspend, resume and
     * resumeSelf.
     */
    private final CustomerUtils customerUtils;

    /**
     * Lombok generates getValidator() for this bean-validation Validator.
     */
    @Getter
    private final Validator validator;

    /**
     * Constructor injection of every collaborator; the parameter order differs from the field
     * declarations, which has no effect because Spring matches constructor arguments by type.
     */
    public CustomerOperationsController(
        CustomerService customerService,
        CustomerResourceAssignmentService customerResourceAssignmentService,
        CustomerProfileService customerProfileService,
        CustomerUsageService customerUsageService,
        IdentityClient identityClient,
        CustomerConnectClient customerConnectClient,
        CustomerUtils customerUtils,
        Validator validator,
        ResumeCustomerProcess resumeCustomerProcess,
        SuspendCustomerProcess suspendCustomerProcess,
        OnboardCustomerProcess onboardCustomerProcess,
        OffboardCustomerProcess offboardCustomerProcess,
        ProvisionCustomerConnectProcess provisionCustomerConnectProcess,
        ProvisionFrontdoorProcess provisionFrontdoorProcess,
        RemoveFeatureProcess removeFeatureProcess,
        ProvisionSoftwareAccessProcess provisionSoftwareAccessProcess,
        ProvisionNetworkGroupProcess provisionNetworkGroupProcess
    ) {
        this.customerService = customerService;
        this.customerResourceAssignmentService = customerResourceAssignmentService;
        this.customerProfileService = customerProfileService;
        this.customerUsageService = customerUsageService;
        this.identityClient = identityClient;
        this.customerConnectClient = customerConnectClient;
        this.customerUtils = customerUtils;
        this.validator = validator;

        this.resumeCustomerProcess = resumeCustomerProcess;
        this.suspendCustomerProcess = suspendCustomerProcess;
        this.onboardCustomerProcess = onboardCustomerProcess;
        this.offboardCustomerProcess = offboardCustomerProcess;
        this.provisionCustomerConnectProcess = provisionCustomerConnectProcess;
        this.provisionFrontdoorProcess = provisionFrontdoorProcess;
        this.removeFeatureProcess = removeFeatureProcess;
        this.provisionSoftwareAccessProcess = provisionSoftwareAccessProcess;
        this.provisionNetworkGroupProcess = provisionNetworkGroupProcess;
    }

    @Hidden
    @ResponseStatus(HttpStatus.ACCEPTED)
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/{id}/suspend")
    public EntityModel<Customer> suspend(
        @AuthAction(action = "update-suspend", on = Customer.class)
        @PathVariable("id") UUID id
    ) {
        // Resolves the customer's subscription type first; any type outside
        // SubscriptionType.SELF_SERVICE is rejected before the suspend process is invoked.
        final var subscriptionType = customerUtils.validateSelfServiceCustomerSubscriptionType(id);
        if(!SubscriptionType.SELF_SERVICE.contains(subscriptionType)) {
            throw new IllegalArgumentException("Suspend only supported for Self-Service customers");
        }

        // The context carries only the customer id, so the process itself must load whatever else
        // it needs.
        return HalUtil.relink(suspendCustomerProcess.suspendCustomer(new SuspendCustomerProcess.SuspendContext(id)));
    }

    /**
     * Resume counterpart of suspend, guarded by the update-resume action and the same self-service
     * rule.
     */
    @Hidden
    @ResponseStatus(HttpStatus.ACCEPTED)
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/{id}/resume")
    public EntityModel<Customer> resume(
        @AuthAction(
            action = "update-resume",
            on = Customer.class
        ) @PathVariable("id") UUID id
    ) {
        // Same subscription gate as suspend; a non-self-service customer gets
        // IllegalArgumentException and the resume process is never reached.
        final var subscriptionType = customerUtils.validateSelfServiceCustomerSubscriptionType(id);
        if(!SubscriptionType.SELF_SERVICE.contains(subscriptionType)) {
            throw new IllegalArgumentException("Resume only supported for Self-Service customers");
        }

        return HalUtil.relink(resumeCustomerProcess.resumeCustomer(new ResumeCustomerProcess.ResumeContext(id)));
    }

    /**
     * Offboards targetId as a child of id; the parameter annotations on targetId run the
     * delete-permission, child and leaf validators before the body executes.
     */
    @Operation(
        operationId = "offboard-customer",
        summary = "Offboards a Customer",
        description = """
            Removes the Customer and all customer resources including the Organization, Users and Networks.
            The caller must have the delete-customer-resource-assignment permission on the parent Customer resource.
            The offboarded Customer must not have any child Customers.
            The offboarded Customer must be a child Customer of the specified parent Customer.
            """,
        parameters = {
            @Parameter(
                in = ParameterIn.PATH,
                name = "id",
                description = "Id of the parent customer resource",
                schema = @Schema(implementation = UUID.class)
            ),
            @Parameter(
                in = ParameterIn.PATH,
                name = "targetId",
                description = "Id of target customer resource to offboard",
                schema = @Schema(implementation = UUID.class)
            )
        },
        responses = @ApiResponse(
            responseCode = "202",
            description = "The Customer resource being offboarded",
            content = @Content(
                contentSchema = @Schema(implementation = Customer.class),
                examples = @ExampleObject(
                    name = "default",
                    externalValue = "customers/offboard-customer"
                )
            ),
            links = {
                @Link(
                    name = "self",
                    operationId = "get-customer",
                    parameters = @LinkParameter(
                        name = "id",
                        expression = "$response.body#/id"
                    )
                ),
                @Link(
                    name = "parentCustomer",
                    operationId = "get-customer",
                    parameters = @LinkParameter(
                        name = "id",
                        expression = "$response.body#/parentCustomerId"
                    )
                )
            }
        )
    )
    @ResponseStatus(HttpStatus.ACCEPTED)
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/{id}/offboard/{targetId}")
    public EntityModel<Customer> offboard(
        @PathVariable("id") UUID id,
        @CustomerAuthDelete
        @CustomerChildCustomerValidator
        @CustomerLeafCustomerValidator
        @PathVariable("targetId") UUID targetId
    ) {
        // Loads the target so its stored parent can be compared with the path id and its name and
        // parent forwarded to the process.
        var customer = customerService.getById(targetId);

        // The path parent must equal the stored parent; for example, offboarding C under path
        // parent A fails when C's parentCustomerId is B, and the message names both ids.
        if(!id.equals(customer.getParentCustomerId())) {
            throw new IllegalArgumentException("%s not a sub-customer of %s".formatted(targetId, id));
        }

        // The owner identity is read from the current AuthorizationContext, so the offboard
        // process records the caller who requested it.
        return HalUtil.relink(
            offboardCustomerProcess.offboardCustomer(
                OffboardCustomerProcess.OffboardContext
                    .builder()
                    .customerId(customer.getId())
                    .customerName(customer.getName())
                    .parentCustomerId(customer.getParentCustomerId())
                    .ownerIdentityId(AuthorizationContext.getContext().getIdentityId())
                    .build()
            )
        );
    }

    /**
     * Older single-id offboard route; it has the same validators on id but no path parent to
     * compare, so the parent passed on is whatever the stored customer holds.
     */
    @Hidden
    @ResponseStatus(HttpStatus.ACCEPTED)
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/{id}/offboard")
    @Deprecated
    public EntityModel<Customer> offboardDeprecated(
        @CustomerAuthDelete
        @CustomerChildCustomerValidator
        @CustomerLeafCustomerValidator
        @PathVariable("id") UUID id
    ) {
        // Loaded only to copy its id, name and parent into the offboard context.
        var customer = customerService.getById(id);

        return HalUtil.relink(
            offboardCustomerProcess.offboardCustomer(
                OffboardCustomerProcess.OffboardContext
                    .builder()
                    .customerId(customer.getId())
                    .customerName(customer.getName())
                    .parentCustomerId(customer.getParentCustomerId())
                    .ownerIdentityId(AuthorizationContext.getContext().getIdentityId())
                    .build()
            )
        );
    }

    /**
     * Resumes the caller's own customer, found from the signed-in identity rather than from a path
     * id.
     */
    @Hidden
    @ResponseStatus(HttpStatus.ACCEPTED)
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/self/resume")
    public EntityModel<Customer> resumeSelf() {
        // findCustomerForLoggedInUser throws when no active identity or no organization assignment
        // exists; if the id it returns has no customer, ResourceNotFoundException is raised here.
        Customer customer = customerService.get(findCustomerForLoggedInUser())
            .orElseThrow(ResourceNotFoundException::new);

        // Same self-service subscription gate as resume, applied to the resolved customer id.
        final var subscriptionType = customerUtils.validateSelfServiceCustomerSubscriptionType(customer.getId());
        if(!SubscriptionType.SELF_SERVICE.contains(subscriptionType)) {
            throw new IllegalArgumentException("Resume only supported for Self-Service customers");
        }

        return HalUtil.relink(resumeCustomerProcess.resumeCustomer(new ResumeCustomerProcess.ResumeContext(customer.getId())));
    }

    @Operation(
        operationId = "onboard-customer",
        summary = "Onboards a new Customer",
        description = """
                      Onboards a new Customer as a sub-customer of the specified parent Customer.
                      The caller must have the create-customer-resource-assignment permission on the parent Customer resource.
                      The caller must have the read permission on the specified CustomerProfile resource
                      """,
        parameters = @Parameter(
            in = ParameterIn.PATH,
            name = "id",
            description = "Id of the parent customer resource",
            schema = @Schema(implementation = UUID.class)
        ),
        requestBody = @RequestBody(
            useParameterTypeSchema = true,
            content = @Content(
                mediaType = "application/json",
                examples = @ExampleObject(
                    name = "onboard",
                    description = """
                    Onboard a new customer using the enterprise-parent-billing profile and
                    create a new Network for the Customer in the AWS/us-west-1 region
                    """,
                    externalValue = "customers/onboard-customer-create-network"
                )
            )
        ),
        responses = @ApiResponse(
            responseCode = "202",
            description = "The Customer resource being onboarded",
            content = @Content(
                contentSchema = @Schema(implementation = Customer.class),
                examples = @ExampleObject(
                    name = "default",
                    externalValue = "customers/onboard-customer-create-network"
                )
            ),
            links = {
                @Link(
                    name = "self",
                    operationId = "get-customer",
                    parameters = @LinkParameter(name = "id", expression = "$response.body#/id")
                ),
                @Link(
                    name = "parentCustomer",
                    operationId = "get-customer",
                    parameters = @LinkParameter(name = "id", expression = "$response.body#/parentCustomerId")
                )
            }
        )
    )
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping("/{id}/onboard")
    public EntityModel<Customer> onboardCustomer(
        @AuthCreate(action = "create-customer-resource-type", on = CustomerResourceAssignment.class)
        @PathVariable("id") UUID id,
        @org.springframework.web.bind.annotation.RequestBody OnboardRequest onboardRequest
    ) {
        // Runs the full onboard validation; this is the same set the nf-validate twin returns, so
        // both paths reject identical input.
        Validation.Tools.checkValidationErrors(validateOnboard(id, onboardRequest));

        // Takes the first profile matching the requested name; validation has already run the same
        // lookup, and validateOnboard only gets that far once the request passes its bean
        // constraints.
        final var customerProfile = customerProfileService.find(
            FindCustomerProfile.by().name(onboardRequest.getProfileName()).build()
        ).iterator().next();

        // Maps request fields onto the process context: label and name become the organization's,
        // adminUsers become invite addresses, and the parent is the path id.
        final var onboardContext = OnboardCustomerProcess.OnboardContext.builder()
            .organizationLabel(onboardRequest.getLabel())
            .organizationName(onboardRequest.getName())
            .identityProviders(onboardRequest.getIdentityProviders())
            .inviteAddresses(onboardRequest.getAdminUsers())
            .ownerIdentityId(getAuthorizationContextIdentityId())
            .parentCustomerId(id)
            .customerProfileType(CustomerProfileService.CustomerProfileType.fromId(customerProfile.getId()))
            .customerProfileData(onboardRequest.getProfileData())
            .build();

        // The returned Customer is the one the onboard process produced, with the 202 status set
        // by the annotation.
        return HalUtil.relink(onboardCustomerProcess.onboardCustomer(onboardContext));
    }

    /**
     * Dry-run twin of onboardCustomer; Spring routes a POST carrying an nf-validate header here
     * because this mapping has the extra header condition, and the answer is 200 with the error
     * set, empty when valid.
     */
    @PostMapping(value = "/{id}/onboard", headers = "nf-validate")
    public ResponseEntity<Set<ValidationError>> onboardCustomerValidation(
        @AuthCreate(action = "create-customer-resource-type", on = CustomerResourceAssignment.class)
        @PathVariable("id") UUID id,
        @org.springframework.web.bind.annotation.RequestBody OnboardRequest onboardRequest
    ) {
        return ResponseEntity.ok(validateOnboard(id, onboardRequest));
    }

    /**
     * Builds the onboard error set: bean constraints first, and only if those pass, the profile
     * support, profile data and frontdoorVersion checks. So a request with a null profileName
     * never reaches the profile lookups.
     */
    private Set<ValidationError> validateOnboard(UUID customerId, OnboardRequest onboardRequest) {
        // The returned set is added to below, so validate must hand back a mutable set.
        var validationErrors = validate(onboardRequest, Default.class);

        if (validationErrors.isEmpty()) {
            // The parent customer must exist for the path id before its enabled profiles can be
            // inspected.
            final var customer = customerService.getById(customerId);

            // A null enabled-profile set counts as empty, so a customer without profiles rejects
            // every profileName. The match ignores case, so "Enterprise" matches an enabled
            // "enterprise".
            if (Optional.ofNullable(customer.getEnabledProfiles()).orElse(Set.of())
                .stream()
                .map(CustomerProfile::getName)
                .noneMatch(name -> name.equalsIgnoreCase(onboardRequest.getProfileName()))
            ) {
                validationErrors.add(
                    ValidationError.builder()
                        .label("profileName")
                        .path("$.profileName")
                        .message("Customer does not support this profile")
                        .build()
                );
            }

            // Looked up again by name here, even if the previous check already failed, because the
            // profile data is checked against this stored profile.
            final var customerProfile = customerProfileService.find(
                FindCustomerProfile.by().name(onboardRequest.getProfileName()).build()
            ).iterator().next();

            // Each message from profile-data validation becomes its own error, all reported under
            // the $.profileData path given as the prefix.
            for (final String error : CustomerProfileService.validateProfileData(
                customerProfile,
                onboardRequest.getProfileData(),
                "$.profileData"
            )) {
                validationErrors.add(
                    ValidationError.builder()
                        .label("profileData")
                        .path("$.profileData")
                        .message(error)
                        .build()
                );
            }

            // Reads profileData.frontdoorVersion only when it is an integral JSON number. A
            // missing node, a string "2" or 2.5 all yield null, so this check skips them.
            final Integer frontdoorVersion = Optional.ofNullable(onboardRequest.getProfileData())
                .map(n -> n.get("frontdoorVersion")).filter(JsonNode::isIntegralNumber).map(JsonNode::intValue)
                .orElse(null);
            // Only 1 and 2 are accepted. {"frontdoorVersion":3} adds "frontdoorVersion must be 1
            // or 2, got: 3", while an absent version adds nothing.
            if (frontdoorVersion != null && frontdoorVersion != 1 && frontdoorVersion != 2) {
                validationErrors.add(
                    ValidationError.builder()
                        .label("profileData.frontdoorVersion")
                        .path("$.profileData.frontdoorVersion")
                        .message("frontdoorVersion must be 1 or 2, got: " + frontdoorVersion)
                        .build()
                );
            }
        }

        return validationErrors;
    }

    @Hidden
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping({ "/{id}/provisionResource", "/{id}/provision-feature" })
    public EntityModel<Customer> provisionFeature(
        @AuthCreate(action = "provision-resource", on = CustomerResourceAssignment.class)
        @PathVariable("id") UUID id,
        @org.springframework.web.bind.annotation.RequestBody ProvisionFeatureRequest provisionFeatureRequest
    ) {
        // Rejects unsupported or already-provisioned types and, for CustomerConnect, a name clash
        // before any process runs.
        Validation.Tools.checkValidationErrors(validateProvisionResource(id, provisionFeatureRequest));

        // Loaded for its name, which every provisioning context carries.
        final var customer = customerService.getById(id);

        // Each supported resource type builds its own context and calls its own process; provider
        // and region are passed only for CustomerConnect and NetworkGroup, and frontdoorVersion
        // only for Frontdoor.
        return switch (provisionFeatureRequest.getResourceType()) {
            case CustomerConnect -> {
                final var provisionCustomerConnectContext =
                    ProvisionCustomerConnectProcess.ProvisionCustomerConnectContext.builder()
                        .customerId(id)
                        .customerName(customer.getName())
                        .ownerIdentityId(getAuthorizationContextIdentityId())
                        .provider(provisionFeatureRequest.getProvider())
                        .region(provisionFeatureRequest.getRegion())
                        .build();

                yield HalUtil.relink(provisionCustomerConnectProcess.createCustomerConnect(provisionCustomerConnectContext));
            }

            case Frontdoor -> {
                final var provisionFrontdoorContext =
                    ProvisionFrontdoorProcess.ProvisionFrontdoorContext.builder()
                        .customerId(id)
                        .customerName(customer.getName())
                        .ownerIdentityId(getAuthorizationContextIdentityId())
                        .frontdoorVersion(provisionFeatureRequest.getFrontdoorVersion())
                        .build();

                yield HalUtil.relink(provisionFrontdoorProcess.createFrontdoor(provisionFrontdoorContext));
            }

            case SoftwareAccess -> {
                final var provisionSoftwareAccessContext =
                        ProvisionSoftwareAccessProcess.ProvisionSoftwareAccessContext.builder()
                            .customerId(id)
                            .customerName(customer.getName())
                            .ownerIdentityId(getAuthorizationContextIdentityId())
                            .build();

                yield HalUtil.relink(provisionSoftwareAccessProcess.createSoftwareAccess(provisionSoftwareAccessContext));
            }

            case NetworkGroup -> {
                final var provisionNetworkGroupContext =
                        ProvisionNetworkGroupProcess.ProvisionNetworkGroupContext.builder()
                            .customerId(id)
                            .customerName(customer.getName())
                            .ownerIdentityId(getAuthorizationContextIdentityId())
                            .provider(provisionFeatureRequest.getProvider())
                            .region(provisionFeatureRequest.getRegion())
                            .build();

                yield HalUtil.relink(provisionNetworkGroupProcess.provisionNetworkGroup(provisionNetworkGroupContext));
            }

            // Reached for a type that ResourceType.provisionable() accepts but this switch has no
            // case for.
            default -> throw new IllegalStateException("Unexpected value: " + provisionFeatureRequest.getResourceType());
        };
    }

    /**
     * Dry-run twin of provisionFeature on both paths, selected by the nf-validate header,
     * returning the same error set the action would reject with.
     */
    @Hidden
    @PostMapping(
        value = { "/{id}/provisionResource", "/{id}/provision-feature" },
        headers = "nf-validate"
    )
    public ResponseEntity<Set<ValidationError>> provisionFeatureValidation(
        @AuthCreate(action = "provision-resource", on = CustomerResourceAssignment.class)
        @PathVariable("id") UUID id,
        @org.springframework.web.bind.annotation.RequestBody ProvisionFeatureRequest provisionFeatureRequest
    ) {
        return ResponseEntity.ok(validateProvisionResource(id, provisionFeatureRequest));
    }

    /**
     * Returns early on bean errors and on unsupported types. Otherwise it gathers the duplicate
     * and frontdoorVersion errors, and runs the external CustomerConnect name lookup only when
     * nothing else failed.
     */
    private Set<ValidationError> validateProvisionResource(UUID customerId, ProvisionFeatureRequest provisionFeatureRequest) {
        var validationErrors = validate(provisionFeatureRequest, Default.class);
        // A null resourceType fails @NotNull here, which keeps the later provisionable() and find
        // calls from seeing null.
        if (!validationErrors.isEmpty()) {
            return validationErrors;
        }
        // Types outside provisionable() stop validation at once; checking for existing assignments
        // of such a type would mean nothing.
        if (!ResourceType.provisionable().contains(provisionFeatureRequest.getResourceType())) {
            validationErrors.add(
                ValidationError.builder()
                .label(RESOURCE_TYPE_LABEL)
                .path(RESOURCE_TYPE_PATH)
                .message("Selected resourceType not supported for provisioning")
                .build());
            return validationErrors;
        }

        // A non-empty assignment list for this customer and type means the feature is already in
        // place, so provisioning it twice is rejected.
        if (!customerResourceAssignmentService.find(
            FindCustomerResourceAssignment.by()
                .customerId(customerId)
                .resourceType(provisionFeatureRequest.getResourceType())
                .build()
        ).isEmpty()) {
            validationErrors.add(
                ValidationError.builder()
                    .label(RESOURCE_TYPE_LABEL)
                    .path(RESOURCE_TYPE_PATH)
                    .message("Customer already provisioned for this resourceType")
                    .build());
        }

        // The version rule applies only to Frontdoor; a frontdoorVersion sent with any other type
        // is ignored.
        if (ResourceType.Frontdoor.equals(provisionFeatureRequest.getResourceType())) {
            final Integer version = provisionFeatureRequest.getFrontdoorVersion();
            if (version != null && version != 1 && version != 2) {
                validationErrors.add(
                    ValidationError.builder()
                        .label("frontdoorVersion")
                        .path("$.frontdoorVersion")
                        .message("frontdoorVersion must be 1 or 2, got: " + version)
                        .build()
                );
            }
        }

        // The CustomerConnect name lookup runs only when every earlier check passed, so an
        // already-provisioned customer never triggers the external call.
        if (ResourceType.CustomerConnect.equals(provisionFeatureRequest.getResourceType())
            && validationErrors.isEmpty()
        ) {
            // The provider name checked is the customer's own name, the same name later put into
            // the provisioning context.
            final var customer = customerService.getById(customerId);
            if (customerConnectClient.findByName(customer.getName()).isPresent()) {
                validationErrors.add(
                    ValidationError.builder()
                        .label(RESOURCE_TYPE_LABEL)
                        .path(RESOURCE_TYPE_PATH)
                        .message("A Customer Connect provider with this name already exists")
                        .build()
                );
            }
        }

        return validationErrors;
    }

    /**
     * Removes a provisioned feature; it is mapped to DELETE but reads a ProvisionFeatureRequest
     * body, of which only resourceType reaches the process.
     */
    @Hidden
    @ResponseStatus(HttpStatus.ACCEPTED)
    @DeleteMapping("/{id}/remove-feature")
    public EntityModel<Customer> removeFeature(
        @AuthCreate(action = "provision-resource", on = CustomerResourceAssignment.class)
        @PathVariable("id") UUID id,
        @org.springframework.web.bind.annotation.RequestBody ProvisionFeatureRequest removeFeatureRequest
    ) {
        // Rejects unsupported types and features the customer does not have before the removal
        // process runs.
        Validation.Tools.checkValidationErrors(validateRemoveFeature(id, removeFeatureRequest));

        final var customer = customerService.getById(id);

        // Unlike provisioning, one context and one process cover every resource type; the type
        // travels inside the context.
        final var removeFeatureContext =
            RemoveFeatureProcess.RemoveFeatureContext.builder()
                .customerId(id)
                .customerName(customer.getName())
                .resourceType(removeFeatureRequest.getResourceType())
                .ownerIdentityId(getAuthorizationContextIdentityId())
                .build();

        return HalUtil.relink(removeFeatureProcess.removeFeature(removeFeatureContext));
    }

    /**
     * Dry-run twin of removeFeature, selected by the nf-validate header on the same DELETE path.
     */
    @Hidden
    @DeleteMapping(
        value = "/{id}/remove-feature",
        headers = "nf-validate"
    )
    public ResponseEntity<Set<ValidationError>> removeFeatureValidation(
        @AuthCreate(action = "provision-resource", on = CustomerResourceAssignment.class)
        @PathVariable("id") UUID id,
        @org.springframework.web.bind.annotation.RequestBody ProvisionFeatureRequest provisionFeatureRequest
    ) {
        return ResponseEntity.ok(validateRemoveFeature(id, provisionFeatureRequest));
    }

    /**
     * Mirror of validateProvisionResource. It uses the same bean and provisionable() checks, but
     * the assignment test is inverted: removal needs an existing assignment where provisioning
     * needs none.
     */
    private Set<ValidationError> validateRemoveFeature(UUID customerId, ProvisionFeatureRequest provisionFeatureRequest) {
        var validationErrors = validate(provisionFeatureRequest, Default.class);
        if (!validationErrors.isEmpty()) {
            return validationErrors;
        }
        // Uses the same provisionable() set as provisioning, so only types that can be added can
        // be removed.
        if (!ResourceType.provisionable().contains(provisionFeatureRequest.getResourceType())) {
            validationErrors.add(
                ValidationError.builder()
                    .label(RESOURCE_TYPE_LABEL)
                    .path(RESOURCE_TYPE_PATH)
                    .message("Selected resourceType not supported for removal")
                    .build());
            return validationErrors;
        }

        // An empty assignment list means there is nothing to remove for this type.
        if (customerResourceAssignmentService.find(
            FindCustomerResourceAssignment.by()
                .customerId(customerId)
                .resourceType(provisionFeatureRequest.getResourceType())
                .build()
        ).isEmpty()) {
            validationErrors.add(
                ValidationError.builder()
                    .label(RESOURCE_TYPE_LABEL)
                    .path(RESOURCE_TYPE_PATH)
                    .message("Customer not provisioned for this resourceType")
                    .build());
        }

        return validationErrors;
    }

    @Operation(
        operationId = "get-customer-usage",
        summary = "Retrieves the usage data for the specified Customer and its child Customers",
        description = """
            Retrieves the usage data for the specified Customer and child Customers.
            The caller must have read permissions on the Customer resource.
            """,
        parameters = {
            @Parameter(
                in = ParameterIn.PATH,
                name = "id",
                description = "Id of the resource",
                schema = @Schema(implementation = UUID.class)
            ),
            @Parameter(
                in = ParameterIn.QUERY,
                name = "startAt",
                description = "Starting date for the usage report",
                required = true,
                schema = @Schema(format = "date-time")
            ),
            @Parameter(
                in = ParameterIn.QUERY,
                name = "endAt",
                description = "Ending date for the usage report",
                required = true,
                schema = @Schema(format = "date-time")
            ),
            @Parameter(
                in = ParameterIn.QUERY,
                name = "hideNetworkUsage",
                description = "Display usage by Network Groups instead of Networks",
                required = false,
                schema = @Schema(implementation = Boolean.class)
            )
        },
        responses = @ApiResponse(
            responseCode = "200",
            description = "Returned usage data",
            content = {
                @Content(
                    array = @ArraySchema(schema = @Schema(implementation = CustomerUsageItem.class)),
                    mediaType = "application/json",
                    examples = @ExampleObject(
                        name = "json response",
                        description = "Usage data in JSON",
                        externalValue = "customers/customer-usage"
                    )
                ),
                @Content(
                    contentSchema = @Schema(implementation = String.class),
                    mediaType = "text/csv",
                    examples = @ExampleObject(
                        name = "csv response",
                        description = "Usage data in text/csv",
                        externalValue = "customers/customer-usage-csv"
                    )
                )
            }
        )
    )
    @GetMapping("/{id}/usage")
    public CollectionModel<EntityModel<CustomerUsageItem>> getUsageReport(
        @CustomerAuthRead @PathVariable("id") UUID id,
        @Valid FindCustomerUsage findCustomerUsage
    ) {
        return HalUtil.relink(customerUsageService.getCustomerUsageReport(id, findCustomerUsage));
    }

    @GetMapping(
        value = "/{id}/usage",
        headers = "nf-validate"
    )
    public ResponseEntity<Set<ValidationError>> getUsageReportValidation(
        @CustomerAuthRead @PathVariable("id") UUID id,
        FindCustomerUsage findCustomerUsage
    ) {
        return ResponseEntity.ok(validate(findCustomerUsage, Default.class));
    }

    /**
     * Maps the signed-in identity to its customer id. The identity must exist and be active, and
     * its organization must have an Organization-type customer assignment.
     */
    private UUID findCustomerForLoggedInUser() {
        // A missing or inactive identity is logged and turned into PermissionDeniedException, so
        // resumeSelf denies instead of reporting not-found.
        Identity identity = identityClient.getUserIdentity(AuthorizationContext.getContext().getIdentityId())
            .filter(Identity::isActive)
            .orElseThrow(() -> {
                log.warn(
                    "Unable to find the identity for the signed in user with id: {}",
                    AuthorizationContext.getContext().getIdentityId()
                );
                return new PermissionDeniedException();
            });

        // When several assignments match, findFirst takes whichever the service lists first; none
        // at all becomes IllegalStateException.
        return customerResourceAssignmentService.find(
                FindCustomerResourceAssignment.by()
                    .resourceId(identity.getOrganizationId())
                    .resourceType(ResourceType.Organization)
                    .build())
            .stream().findFirst()
            .map(CustomerResourceAssignment::getCustomerId)
            .orElseThrow(() -> {
                log.info("No active customer resource assignment found for organization: {}", identity.getOrganizationId());
                return new IllegalStateException("No customer found for this identity");
            });
    }

    /**
     * Turns a null AuthorizationContext or a null identity id into PermissionDeniedException, so
     * process contexts built with it never carry a null owner.
     */
    private static UUID getAuthorizationContextIdentityId() {
        return Optional.ofNullable(AuthorizationContext.getContext())
            .map(AuthorizationContext::getIdentityId)
            .orElseThrow(PermissionDeniedException::new);
    }

    @Value
    @Builder
    @NetworkCreationValidator
    @CustomerConnectCreationValidator
    public static class OnboardRequest {
        @NotNull
        @AuthUseProfile
        @Schema(
            description = "The name of the CustomerProfile for the onboard request",
            ref = "#/components/schemas/CustomerProfile"
        )
        String profileName;

        /**
         * Becomes both the Customer's and the Organization's name. It must pass the uniqueness
         * validator and the character and length pattern, or it is reported under the
         * organization-name-format message.
         */
        @NotNull
        @CustomerNameUniqueValidator
        @BasicPattern(
            alphabet = "A-Za-z0-9 \\.\\-",
            start = "A-Za-z0-9",
            end = "A-Za-z0-9\\.",
            max = 128,
            message = "{validation.organization-name-format}"
        )
        @Schema(description = """
            A human friendly name for the Customer and Organization. This will become both the Customer and Organization's name property. Must be unique""")
        String name;

        /**
         * One alphanumeric, or alphanumeric ends around up to 61 alphanumerics or hyphens, giving
         * 1 to 63 characters. "a" and "my-org" pass, while "-org" and "org-" fail.
         */
        @NotNull
        @OrganizationLabelUniqueValidator
        @Pattern(regexp = "\\p{Alnum}|\\p{Alnum}[-\\p{Alnum}]{0,61}\\p{Alnum}", message = "{validation.organization-label-format}")
        @Schema(description = """
            A domain name label, used to compose the Organization's custom site domain. \
            The value can be 1 to 63 alphanumeric or hyphen characters, but may not begin or end with a hyphen. Must be unique""")
        String label;

        /**
         * Must hold at least one provider name, none null and none longer than 128 characters, and
         * each must pass the IdP-exists validator.
         */
        @NotEmpty
        @OrganizationIdPExistsValidator
        @Schema(description = """
            A non-empty set of identity providers that the Organization should allow users to login through.
            Values must be one of the support auth0ConnectionId names, e.g, "Username-Password-Authentication"
            """)
        Set<@NotNull @Size(max = 128) String> identityProviders;

        @Size(min = 1)
        @Schema(description = "The list of user email addresses that should receive invitations to the new Organization")
        List<@NotNull @ValidEmail String> adminUsers;

        /**
         * Optional free-form JSON checked against the chosen profile in validateOnboard; its
         * frontdoorVersion, if integral, must be 1 or 2.
         */
        @Nullable
        @Schema(
            description = "JSON formatted properties that are specific to the chosen CustomerProfile",
            ref = "#/components/schemas/CustomerProfile"
        )
        JsonNode profileData;
    }

    @Value
    @Builder
    @Hidden
    @ProviderAndRegionValidator
    public static class ProvisionFeatureRequest {
        /**
         * Null fails bean validation, so the provisionable() checks and the switch always receive
         * a value.
         */
        @NotNull
        ResourceType resourceType;

        /**
         * Forwarded only for CustomerConnect and NetworkGroup provisioning; other types ignore it.
         */
        @Nullable
        String provider;

        @Nullable
        String region;

        /**
         * Checked only for Frontdoor, where a non-null value must be 1 or 2; null passes and is
         * forwarded as is.
         */
        @Nullable
        Integer frontdoorVersion;
    }
}

/*
 * Exposes REST endpoints under /external-accounts to list, fetch, create and delete external
 * accounts and to build self-hosted credentials for a set of them. Every endpoint checks the
 * caller's permissions through the current AuthorizationContext against the parent SoftwareAccess
 * resource, in the domain held by this controller, rather than against the account itself.
 * Lookups, provisioning, credential building and deletion go to ExternalAccountService. Results
 * pass through HalUtil.relink before they are returned. The constructor registers a link factory
 * with HalUtil, and relink may depend on that registration to add links.
 */
package io.taltenor.customer.controller;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.sql.LogicalWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.common.util.validation.ValidSort;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.externalaccount.CreateExternalAccount;
import io.taltenor.customer.domain.externalaccount.ExternalAccount;
import io.taltenor.customer.domain.externalaccount.ExternalAccountService;
import io.taltenor.customer.domain.externalaccount.ExternalAccountType;
import io.taltenor.customer.domain.externalaccount.FindExternalAccount;
import io.taltenor.customer.domain.externalaccount.SelfHostedCredentialsRequest;
import io.taltenor.customer.domain.externalaccount.SelfHostedCredentialsResponse;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.PagedModel;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Stateless request handler. Its three final fields are set once in the constructor and shared by
 * all requests, while caller identity and permissions come from AuthorizationContext on each call.
 */
@ApiDefaultResponses
@Tag(name = "External Account", description = "Provides data on configured software access accounts")
@Validated
@RestController
@RequestMapping(path = "/external-accounts")
@Slf4j
public class ExternalAccountController {
    /**
     * Resource type name used in every permission check and grant lookup here, so all access
     * decisions are made on the parent SoftwareAccess.
     */
    private static final String SOFTWARE_ACCESS = "software-access";

    /**
     * Performs all persistence and provisioning; this controller only adds authorization and HAL
     * wrapping around its calls.
     */
    private final ExternalAccountService externalAccountService;

    /**
     * Supplies the domain code passed as the first argument of every authorization call.
     */
    private final Domain domain;

    /**
     * Resolves the ResourceType for SoftwareAccess, which is needed to build the ResourceIdPath
     * each permission check takes.
     */
    private final ResourceResolver resourceResolver;

    /**
     * Spring injects the three collaborators; the link factory is registered at the end, after the
     * fields are assigned.
     */
    public ExternalAccountController(ExternalAccountService externalAccountService,
                                     Domain domain,
                                     ResourceResolver resourceResolver)
    {
        this.externalAccountService = externalAccountService;
        this.domain = domain;
        this.resourceResolver = resourceResolver;
        // Registers with HalUtil a factory that turns an id and a rel name into a link to the get
        // endpoint for that id; methodOn returns a proxy that records the getExternalAccount call
        // to build the URL without running the method.
        HalUtil.registerLinkForIdFactory(ExternalAccount.class, (id, rel) -> WebMvcLinkBuilder
                .linkTo(methodOn(getClass()).getExternalAccount(id))
                .withRel(rel));
    }

    /**
     * Query parameters bind into FindExternalAccount.BeanBuilder, and page, size and sort bind
     * into Pageable, where ValidSort limits sort properties to ExternalAccount.Fields. Filtering
     * by permission happens in the query rather than after it, so page sizes and totals count only
     * accounts the caller may read.
     */
    @Operation(operationId = "list-external-accounts",
            summary = "List ExternalAccount",
            description = """
                List all ExternalAccount instances which match the search criteria as specified via query parameters.
                Instances that the API client does not have authorization to read will be removed from the results
                """,
            parameters = {
                    @Parameter(in = QUERY,
                            name = "id",
                            description = "Id to filter by. Unique IDs of ExternalAccount resources",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = UUID.class)),
                    @Parameter(in = QUERY,
                            name = "softwareAccessId",
                            description = "Id of the SoftwareAccess to filter by",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = UUID.class)),
                    @Parameter(in = QUERY,
                            name = "accountType",
                            description = "ExternalAccountType to filter by",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = ExternalAccountType.class)),
                    @Parameter(in = QUERY,
                            name = "accountName",
                            description = "Account name to filter by",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = String.class)),
                    @Parameter(in = QUERY,
                            name = "createdBy",
                            description = "Filter by a user of the user that created the resource",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = UUID.class)),
                    @Parameter(in = QUERY,
                            name = "createdAt",
                            description = "Filter by a range of timestamps",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = String.class, format = "date-time")),
                    @Parameter(in = QUERY,
                            name = "updatedAt",
                            description = "Filter by a range of timestamps",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = String.class, format = "date-time")),
                    @Parameter(in = QUERY,
                            name = "deletedAt",
                            description = "If deleted, filter by a range of timestamps. Defaults to to return only resources that are not deleted",
                            allowEmptyValue = true,
                            schema = @Schema(implementation = String.class, format = "date-time")),
                    @Parameter(in = QUERY, name = "deleted",
                            description = "Boolean flag indicating to filter by deleted or not-deleted resources. Defaults to to return only resources that are not deleted",
                            allowEmptyValue = true),
                    @Parameter(in = QUERY, name = "page",
                            description = "The page number",
                            allowEmptyValue = true),
                    @Parameter(in = QUERY, name = "size",
                            description = "The number of resources returned per page",
                            allowEmptyValue = true),
                    @Parameter(in = QUERY, name = "sort",
                            description = "The property to sort by, 'asc' and 'desc' can be appended after a comma",
                            allowEmptyValue = true),
            }
    )
    @ApiResponse(responseCode = "200",
            description = "A paged list of external accounts",
            content = @Content(mediaType = "application/hal+json",
                    array = @ArraySchema(schema = @Schema(implementation = ExternalAccount.class)),
                    examples = @ExampleObject(name = "default", description = "Simple find external account request", externalValue = "external-accounts/find-resource")
            ),
            links = @Link(name = "self", operationId = "get-external-account", parameters = @LinkParameter(name = "id", expression = "$response.body/id"))
    )
    @GetMapping
    public PagedModel<EntityModel<ExternalAccount>> findExternalAccounts(
        @Valid FindExternalAccount.BeanBuilder findBuilder,
        @Parameter(hidden = true) @ValidSort(ExternalAccount.Fields.class) Pageable pageable)
    {
        // Fetches the grant paths that give read on software-access in this domain; the constraint
        // built from it uses only each path's first element, whose resource id is taken as a
        // SoftwareAccess id. Example: paths [sa-1], [sa-2, child] and an empty path yield {sa-1,
        // sa-2}, because the filter drops the empty path before getPathElement(0) is read. A grant
        // on sa-1 therefore allows every account under sa-1.
        var pathSet = AuthorizationContext.getContext().getAuthorizationSet().getAuthorizedGrantPaths(domain.getCode(), SOFTWARE_ACCESS, "read");
        // Restrict results to the software accesses the caller may read; no grants means no results
        WhereClause authConstraints = (pathSet != null && !pathSet.isEmpty())
                ? column(ExternalAccount.Fields.softwareAccessId, pathSet.getPaths().stream().filter(path -> path.getSize() > 0).map(path -> path.getPathElement(0).getResourceId()).collect(Collectors.toSet()))
                : LogicalWhere.FALSE();
        // The caller's filters and the authorization constraint go to the service as separate
        // arguments, so the permission limit holds whatever filters the caller sends.
        var results = externalAccountService.find(findBuilder.build(), authConstraints, pageable);

        // Wraps the page of results in a PagedModel of EntityModels with links added by HalUtil.
        return HalUtil.relink(results);
    }

    /**
     * Fetches one account and then checks read permission on its parent SoftwareAccess; the
     * account must be loaded first because the parent id is known only from the stored record.
     */
    @Operation(operationId = "get-external-account",
            summary = "Retrieves a single ExternalAccount resource by ID",
            description = """
                Retrieves the ExternalAccount by its ID.
                The caller must have read permissions on the parent SoftwareAccess resource.
                                        
                If the `Accept` header contains the parameter `as=kubernetes` (e.g. `application/yaml;as=kubernetes`),
                and the `ExternalAccount` is of a type that supports it (e.g. `QUAY_IO`), the response will be a
                Kubernetes secret configuration.
                """,
            parameters = {
                    @Parameter(in = PATH, name = "id", description = "Id of the resource", schema = @Schema(implementation = UUID.class))
            },
            responses = @ApiResponse(responseCode = "200",
                    description = "ExternalAccount exists and data is returned",
                    content = @Content(contentSchema = @Schema(implementation = ExternalAccount.class),
                            examples = @ExampleObject(name = "default", description = "Retrieve an externalAccount by ID", externalValue = "external-accounts/get-external-account")
                    ),
                    links = {
                        @Link(name = "self", operationId = "get-external-account", parameters = @LinkParameter(name = "id", expression = "$request.path.id")),
                        @Link(name = "software-access", operationId = "get-software-access", parameters = @LinkParameter(name = "id", expression = "$response.body/softwareAccessId"))
                    }
            )
    )
    @GetMapping("/{id}")
    public EntityModel<ExternalAccount> getExternalAccount(@PathVariable("id") UUID id)
    {
        // A missing id throws ResourceNotFoundException carrying the id.
        var result = externalAccountService.get(id).orElseThrow(() -> new ResourceNotFoundException(id));

        // Resolved on every call, not cached in a field.
        ResourceType rt = resourceResolver.getResourceType(SoftwareAccess.class);
        // A caller without read permission gets ResourceNotFoundException, the same as for a
        // missing id, so the response does not show that the account exists; only the missing-id
        // case carries the id.
        if (!AuthorizationContext.getContext().isAuthorized(domain.getCode(), SOFTWARE_ACCESS, "read", ResourceIdPath.to(rt, result.getSoftwareAccessId()).build())) {
            throw new ResourceNotFoundException();
        }
        // The check has passed by this point, so the account returned here is one the caller may
        // read.
        return HalUtil.relink(result);
    }

    /**
     * Requires create permission on the SoftwareAccess named in the body. The check runs before
     * provisioning, so an unauthorized request creates nothing.
     */
    @Operation(operationId = "create-external-account",
            summary = "Creates a new ExternalAccount",
            description = """
                Creates a new ExternalAccount resource using the data from the request.
                The caller must have create permissions on the SoftwareAccess resource specified in the request body.
                Typically, this API would be used to add or replace a deleted ExternalAccount after the onboard customer has completed.
                                        
                If the `Accept` header contains the parameter `as=kubernetes` (e.g. `application/json;as=kubernetes`),
                and the `ExternalAccount` is of a type that supports it (e.g. `QUAY_IO`), the response will be a
                Kubernetes secret configuration.
                """,
            requestBody = @RequestBody(
                    useParameterTypeSchema = true,
                    content = @Content(mediaType = APPLICATION_JSON_VALUE,
                            examples = @ExampleObject(name = "default", externalValue = "external-accounts/create-external-account"))
            ),
            responses = @ApiResponse(responseCode = "200",
                    description = "ExternalAccount created",
                    content = @Content(contentSchema = @Schema(implementation = ExternalAccount.class),
                            examples = @ExampleObject(name = "default", description = "Retrieve an externalAccount by ID", externalValue = "external-accounts/get-external-account")
                    ),
                    links = {
                            @Link(name = "self", operationId = "get-external-account", parameters = @LinkParameter(name = "id", expression = "$request.path.id")),
                            @Link(name = "software-access", operationId = "get-software-access", parameters = @LinkParameter(name = "id", expression = "$response.body/softwareAccessId"))
                    }
            )
    )
    @PostMapping
    public EntityModel<ExternalAccount> createExternalAccount(@Valid @org.springframework.web.bind.annotation.RequestBody CreateExternalAccount createExternalAccount) {
        // The parent here comes from the request body, not from a stored account, because the
        // account does not exist yet.
        ResourceType rt = resourceResolver.getResourceType(SoftwareAccess.class);
        // A failed check reports not found rather than forbidden, which matches the read and
        // delete endpoints.
        if (!AuthorizationContext.getContext().isAuthorized(domain.getCode(), SOFTWARE_ACCESS, "create", ResourceIdPath.to(rt, createExternalAccount.getSoftwareAccessId()).build())) {
            throw new ResourceNotFoundException();
        }
        // Provisioning always uses the ON_PREM customer profile type, whatever the request holds,
        // and records the creator as the identity from the current AuthorizationContext.
        return HalUtil.relink(externalAccountService.provisionAccount(
                createExternalAccount.getAccountName(),
                CustomerProfileService.CustomerProfileType.ON_PREM,
                createExternalAccount.getSoftwareAccessId(),
                createExternalAccount.getExternalAccountType(),
                AuthorizationContext.getContext().getIdentityId()));
    }

    /**
     * Builds self-hosted credentials for a list of account ids. Instead of checking permissions
     * itself, it hands the service a predicate that answers whether the caller may read a given
     * SoftwareAccess id. The service decides which ids to test and what to do when one is refused.
     */
    @Operation(operationId = "get-self-hosted-credentials",
            summary = "Get Self-Hosted Credentials",
            description = """
                Accepts a list of ExternalAccount IDs and returns a base64-encoded JSON payload formatted
                as SelfHostedCredentials. Each QUAY_IO account produces two entries (Account + Kubernetes
                pull-secret), and each JFROG account produces one entry (Account).
                                        
                The caller must have read permission on the parent SoftwareAccess of every requested ID.
                If any ID is not found or not accessible the entire request fails with 404.
                """,
            requestBody = @RequestBody(
                    useParameterTypeSchema = true,
                    content = @Content(mediaType = APPLICATION_JSON_VALUE)
            ),
            responses = {
                @ApiResponse(responseCode = "200",
                        description = "Base64-encoded self-hosted credentials returned",
                        content = @Content(contentSchema = @Schema(implementation = SelfHostedCredentialsResponse.class))),
                @ApiResponse(responseCode = "404",
                        description = "One or more IDs not found or not accessible")
            })
    @PostMapping("/credentials")
    public SelfHostedCredentialsResponse getSelfHostedCredentials(
            @Valid @org.springframework.web.bind.annotation.RequestBody SelfHostedCredentialsRequest request) {

        // Resolved once per request and captured by the lambda, so repeated predicate calls do not
        // resolve the type again.
        var softwareAccessType = resourceResolver.getResourceType(SoftwareAccess.class);
        // The predicate reads AuthorizationContext each time it is called, so the service must
        // call it on the request thread where that context is set.
        return externalAccountService.buildSelfHostedCredentials(
                request.getIds(),
                softwareAccessId -> AuthorizationContext.getContext().isAuthorized(
                        domain.getCode(), SOFTWARE_ACCESS, "read",
                        ResourceIdPath.to(softwareAccessType, softwareAccessId).build()));
    }

    /**
     * Deletion requires update, not delete, permission on the parent SoftwareAccess, and like the
     * other endpoints it checks the parent only after loading the account.
     */
    @Operation(operationId = "delete-external-account",
            summary = "Deletes an ExternalAccount resource by ID",
            description = """
                Deletes the ExternalAccount by its ID.
                The caller must have update permissions on the parent SoftwareAccess resource.
                """,
            parameters = {
                @Parameter(in = PATH, name = "id", description = "Id of the resource", schema = @Schema(implementation = UUID.class))
            }
    )
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.OK)
    public void deleteExternalAccount(@PathVariable("id") UUID id)
    {
        // A missing id throws ResourceNotFoundException with the id before any permission check
        // runs.
        var result = externalAccountService.get(id).orElseThrow(() -> new ResourceNotFoundException(id));

        // Resolves the SoftwareAccess type the same way as the get and create endpoints, so the
        // path built next uses the same kind of parent.
        ResourceType rt = resourceResolver.getResourceType(SoftwareAccess.class);
        // A caller without update permission gets not found, so a missing account and a refused
        // delete give the same response.
        if (!AuthorizationContext.getContext().isAuthorized(domain.getCode(), SOFTWARE_ACCESS, "update", ResourceIdPath.to(rt, result.getSoftwareAccessId()).build())) {
            throw new ResourceNotFoundException();
        }
        // The identity from the current AuthorizationContext is passed along with the loaded
        // account. With ResponseStatus OK and a void return, a successful delete answers 200 with
        // an empty body.
        externalAccountService.delete(result, AuthorizationContext.getContext().getIdentityId());
    }
}

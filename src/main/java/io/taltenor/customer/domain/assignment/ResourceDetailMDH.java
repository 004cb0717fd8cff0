/*
 * Fills the resourceDetail meta directive for customer resource assignments by looking up each
 * assigned resource and attaching it to its response wrapper. handle builds one identity token
 * provider per call, from the optional auth client and the current authorization context's
 * identity. It then runs queryResourceDetails for each wrapper that holds an assignment. That
 * method picks a source by resource type: the local customer service behind a permission check, or
 * the remote identity, network group, billing or frontdoor clients. Exceptions and unhandled types
 * yield no detail rather than an error, so one bad lookup does not stop the others.
 */
package io.taltenor.customer.domain.assignment;

import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.common.util.view.meta.MetaDirectiveHandler;
import io.taltenor.common.util.view.meta.MetaDirectiveProcessingMessages;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseWrapper;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.external.IdentityTokenProvider;
import io.taltenor.customer.external.billing.BillingServiceClient;
import io.taltenor.customer.external.billing.domain.Account;
import io.taltenor.customer.external.billing.domain.Contract;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.frontdoor.FrontdoorClient;
import io.taltenor.customer.external.identity.IdentityClient;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ResourceDetailMDH implements
        MetaDirectiveHandler<Object, Void> {

    /**
     * Name under which this handler answers the meta directive; getMetaDirectiveName returns it.
     */
    private static final String DIRECTIVE_NAME = "resourceDetail";

    private final AuthClientV2        authClientV2;
    private final IdentityClient      identityClient;
    private final BillingServiceClient billingServiceClient;
    private final NetworkGroupClient  networkGroupClient;
    private final FrontdoorClient     frontdoorClient;
    private final CustomerService     customerService;
    private final ResourceResolver    resourceResolver;

    /**
     * ResourceResolver is injected lazily, so the bean is only resolved when getResourceType is
     * first called in the Customer branch.
     */
    @Autowired
    public ResourceDetailMDH(
            Optional<AuthClientV2> authClientV2,
            IdentityClient identityClient,
            BillingServiceClient billingServiceClient,
            NetworkGroupClient networkGroupClient,
            FrontdoorClient frontdoorClient,
            CustomerService customerService,
            @Lazy ResourceResolver resourceResolver
    ) {
        // When no AuthClientV2 bean is present, the field is left null after a warning is logged,
        // and the token provider in handle is then built with a null client.
        this.authClientV2 =
                authClientV2.orElseGet(
                        () -> {
                            log.warn("AuthorizationService running in no-op mode!  Requests to " +
                                     "grant permissions will be silently dropped. This mode should " +
                                     "only be used for unit tests or selective local development testing.");
                            return null;
                        }
                );
        this.identityClient = identityClient;
        this.billingServiceClient = billingServiceClient;
        this.networkGroupClient = networkGroupClient;
        this.frontdoorClient = frontdoorClient;
        this.customerService = customerService;
        this.resourceResolver = resourceResolver;
    }

    @Override
    public String getMetaDirectiveName() {
        return DIRECTIVE_NAME;
    }

    @Override
    public boolean handles(Class<?> resourceType) {
        // This is an exact class match, so subclasses of CustomerResourceAssignment are not
        // handled.
        return CustomerResourceAssignment.class.equals(resourceType);
    }

    @Override
    public <T> void handle(
            Class<T> resourceType,
            Void args,
            List<MetaDirectiveResponseWrapper<T>> resources,
            BiFunction<
                    String,
                    MetaDirectiveResponseWrapper<T>,
                    Optional<Object>
            > readPrerequisite,
            BiConsumer<
                    Object,
                    MetaDirectiveResponseWrapper<T>
            > metaInjector,
            MetaDirectiveProcessingMessages requestMessaging
    ) {
        log.debug("Starting resourceDetail meta processing for class {}", resourceType.getSimpleName());

        // One provider is shared by every resource in this call and is tied to the identity in the
        // current request's authorization context.
        IdentityTokenProvider tokenProvider =
                new IdentityTokenProvider(
                        authClientV2,
                        AuthorizationContext.getContext().getIdentityId()
                );

        // Wrappers whose resource is not an assignment are skipped. For the rest, details are
        // injected only when the query returns a value, so a failed or denied lookup leaves that
        // wrapper without meta.
        resources
                .stream()
                .filter(r -> r.getResource() instanceof CustomerResourceAssignment)
                .forEach(
                        r ->
                                queryResourceDetails(
                                        tokenProvider,
                                        (CustomerResourceAssignment) r.getResource()
                                )
                                        .ifPresent(details -> metaInjector.accept(details, r))
                );
    }

    private Optional<?> queryResourceDetails(
            IdentityTokenProvider tokenProvider,
            CustomerResourceAssignment resourceAssignment
    ) {
        log.debug("Querying resource details for resourceAssignment {}", resourceAssignment);

        try {
            // A null resource type throws inside the switch, and the catch below turns that into
            // an empty result.
            switch (resourceAssignment.getResourceType()) {
                // Customer details come from the local service, but only if the caller may read
                // that customer. The path is built from the resolved resource type and the
                // assignment's resource id; without permission the result is empty.
                case Customer:
                    var path =
                            ResourceIdPath.to(
                                    resourceResolver.getResourceType(Customer.class),
                                    resourceAssignment.getResourceId()
                            ).build();
                    return
                            AuthorizationContext.getContext().isAuthorized(
                                    "io.taltenor.management",
                                    "customer",
                                    "read",
                                    path
                            ) ?
                                    customerService.get(resourceAssignment.getResourceId()) :
                                    Optional.empty();

                case Organization:
                    return
                            identityClient.getOrganizationById(
                                    resourceAssignment.getResourceId(),
                                    tokenProvider
                            );

                case NetworkGroup:
                    return
                            networkGroupClient.getNetworkGroupById(
                                    resourceAssignment.getResourceId(),
                                    tokenProvider
                            );

                // The account is enriched with its contracts. setContract is called only when the
                // contract lookup returns a non-empty list, so an account with no contracts keeps
                // whatever contract value it already had.
                case BillingAccount:
                    Optional<Account> account =
                            billingServiceClient.getAccountById(
                                    resourceAssignment.getResourceId(),
                                    tokenProvider
                            );
                    account.ifPresent(
                            a -> {
                                List<Contract> contracts =
                                        billingServiceClient.findContracts(
                                                a.getId(),
                                                tokenProvider
                                        );
                                if (contracts != null && !contracts.isEmpty()) {
                                    a.setContract(contracts);
                                }
                            }
                    );
                    return account;

                case Frontdoor:
                    return
                            frontdoorClient.getFrontdoorById(
                                    resourceAssignment.getResourceId(),
                                    tokenProvider
                            );
            }

            // Reached for types with no case above, such as SoftwareAccess and CustomerConnect,
            // which therefore get no detail.
            log.warn(
                    "Unknown resourceType found for resource: {}",
                    resourceAssignment
            );
        }
        catch (Exception queryException) {
            // Only the message is logged, not the stack trace, and the method falls through to an
            // empty result.
            log.warn(
                    "Query for resource details threw an exception: {}",
                    queryException.getMessage()
            );
        }

        return Optional.empty();
    }
}

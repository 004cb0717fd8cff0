/*
 * Wraps the core service's HTTP API for networks, their controllers and edge routers, executions,
 * cloud providers and regions. It turns typed arguments into JSON request bodies and URIs, and
 * decodes the replies into domain objects. Each public method gets a header step from the token
 * provider for the core audience. It then builds a Function from a Capture to the result that
 * makes one RestServiceClient call with 401 and 403 passed to andHush, and runs it through
 * tryWithCapture; validateCreateNetwork is the exception and applies the function itself. Network
 * creation branches on NetworkType into a v2 or v3 payload, and per-network calls choose their
 * path version through getApiVersion.
 */
package io.taltenor.customer.external.core;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Command;
import io.taltenor.common.util.controller.Validation;
import io.taltenor.customer.external.core.domain.CloudProvider;
import io.taltenor.customer.external.core.domain.EdgeRouter;
import io.taltenor.customer.external.core.domain.Execution;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkController;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.core.domain.Region;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

import static io.taltenor.customer.external.ClientUtils.tryWithCapture;
import static org.springframework.core.ParameterizedTypeReference.forType;

@Service
@Slf4j
public class NetworkClient {
    private static final String ANY_OF = "AnyOf";
    private static final String AUDIENCE = "io.taltenor.core";
    private static final String EDGE_ROUTERS = "edgeRouters";
    /**
     * Filled with provider, region and a 1-based index; provider P, region R and the first router
     * give "P R Edge Router 1".
     */
    private static final String ER_NAME_TEMPLATE = "%s %s Edge Router %d";
    private static final String NAME = "name";
    private static final String NETWORK_GROUP_ID = "networkGroupId";
    private static final String PROVIDER = "provider";
    private static final String REGION = "region";
    private static final String SIZE = "size";
    private static final String SEMANTIC = "semantic";
    /**
     * Default for every size field when the caller passes null.
     */
    private static final String SMALL = "small";

    /**
     * Each template's {host} is filled from coreServiceUrl; expand fills the variables
     * positionally in the order they appear, so the argument order in callers must match the
     * template.
     */
    protected static final UriTemplate CREATE_NETWORK_URI = new UriTemplate("{host}/core/v2/networks");
    protected static final UriTemplate CREATE_V8_NETWORK_URI = new UriTemplate("{host}/core/v3/network-assemblies");
    /**
     * {apiVersion} comes from getApiVersion, so one template reaches either the v2 or the v3 path.
     */
    protected static final UriTemplate NETWORK_BY_ID_URI = new UriTemplate("{host}/core/{apiVersion}/networks/{id}");
    protected static final UriTemplate RESUME_NETWORK_BY_ID_URI = new UriTemplate("{host}/core/{apiVersion}/networks/{id}/resume");
    protected static final UriTemplate SUSPEND_NETWORK_BY_ID_URI = new UriTemplate("{host}/core/{apiVersion}/networks/{id}/suspend");
    protected static final UriTemplate EXECUTION_BY_ID_URI = new UriTemplate("{host}/core/{apiVersion}/executions/{id}");
    /**
     * Fixed to v3 and asks for platform versions 7 and 8 together, so one call lists networks of
     * both types in a group.
     */
    protected static final UriTemplate NETWORKS_BY_NETWORK_GROUP_ID_URI = new UriTemplate("{host}/core/v3/networks?platformVersion=7,8&networkGroupId={networkGroupId}");
    protected static final UriTemplate NETWORK_CONTROLLERS_BY_NETWORK_ID_URI = new UriTemplate("{host}/core/v2/network-controllers?networkId={networkId}&meta=describeCloudHost");
    protected static final UriTemplate NETWORK_CONTROLLER_BY_ID_URI = new UriTemplate("{host}/core/v2/network-controllers/{id}");
    protected static final UriTemplate EDGE_ROUTERS_BY_NETWORK_ID_URI = new UriTemplate("{host}/core/v2/edge-routers?networkId={networkId}&meta=describeCloudHost");
    protected static final UriTemplate GET_CLOUD_PROVIDERS_URI = new UriTemplate("{host}/core/v3/cloud-providers");
    protected static final UriTemplate GET_REGIONS_BY_PROVIDER_URI = new UriTemplate("{host}/core/v3/regions?provider={provider}");

    /**
     * Base URL from the io.taltenor.core.serviceUrl property; it replaces {host} in every
     * template, and since each path begins with a slash, a trailing slash here would yield a
     * double slash.
     */
    private final String coreServiceUrl;

    private final RestServiceClient restServiceClient;

    /**
     * Supplies the header step carrying the inter-service token for AUDIENCE; every request starts
     * from it.
     */
    private final InterServiceTokenProvider tokenProvider;

    @Autowired
    public NetworkClient(RestServiceClient restServiceClient,
                         InterServiceTokenProvider tokenProvider,
                         @Value("${io.taltenor.core.serviceUrl}") String coreServiceUrl) {
        this.coreServiceUrl = coreServiceUrl;
        this.restServiceClient = restServiceClient;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Checks a would-be network creation by posting to the same create endpoint with the
     * nf-validate header set to true. Returns the decoded error set when the status is 200; any
     * other status yields one error with an empty label and the raw response body as message.
     */
    public Set<Validation.ValidationError> validateCreateNetwork(String networkName, UUID networkGroupId, String provider, String region,
                                      String networkControllerSize) {
        var body = RestServiceClient.Command.of()
                .set(NAME, networkName)
                .set(NETWORK_GROUP_ID, networkGroupId)
                .set(SIZE, Optional.ofNullable(networkControllerSize).orElse(SMALL));
        // Provider and region are optional here, unlike in the create calls, so each is only sent
        // when given.
        if (provider != null) {
            body.set(PROVIDER, provider);
        }
        if (region != null) {
            body.set(REGION, region);
        }
        // andThen runs after the token step, adding the validate flag and a plain JSON Accept
        // instead of HAL.
        var authHeader = tokenProvider.withRetry(AUDIENCE)
                .andThen(h -> {
                    h.set("nf-validate", "true");
                    h.setAccept(List.of(MediaType.APPLICATION_JSON));
                });
        // 400 joins the andHush list here because a rejected validation is an expected answer
        // whose body is read below.
        var apiRequest = (Function<RestServiceClient.Capture, Set<Validation.ValidationError>>) c -> restServiceClient.post(body,
                CREATE_NETWORK_URI.expand(coreServiceUrl),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.BAD_REQUEST)
        );
        // A local Capture is used instead of tryWithCapture so the response status and body stay
        // reachable after the call.
        var capture = new RestServiceClient.Capture();
        var result = apiRequest.apply(capture);
        // Any status other than 200 becomes a single error; the body must be a String or the cast
        // throws ClassCastException.
        if (capture.getResponse().getStatusCode() != HttpStatus.OK) {
            return Set.of(Validation.ValidationError.builder()
                    .label("")
                    .message((String) capture.getResponse().getBody())
                    .build());
        }
        return result;
    }

    /**
     * Only V8 goes to the v3 assembly endpoint; V7 and null both fall through to the v2 shape.
     */
    public Optional<Network> createNetwork(String networkName, UUID networkGroupId, NetworkType networkType, String provider, String region,
                                           String networkControllerSize, int edgeRouterCount, String edgeRouterSize) {
        if (NetworkType.V8 == networkType) {
            return createV8Network(networkName, networkGroupId, provider, region,
                    networkControllerSize, edgeRouterCount, edgeRouterSize);
        }
        return createV7Network(networkName, networkGroupId, provider, region,
                networkControllerSize, edgeRouterCount, edgeRouterSize);
    }

    /**
     * Posts the full v2 body: controller size, one hosted entry per edge router, and a default
     * all-to-all edge router policy and service edge router policy over the #all attribute.
     * Service policies and posture checks are sent as empty lists.
     */
    public Optional<Network> createV7Network(String networkName, UUID networkGroupId, String provider, String region,
                                             String networkControllerSize, int edgeRouterCount, String edgeRouterSize) {
        // For edgeRouterCount 2, provider P and region R this yields "P R Edge Router 1" and "P R
        // Edge Router 2", each a link listener with host size defaulting to small. A count of zero
        // or less gives an empty list.
        var edgeRouters = IntStream.range(0, edgeRouterCount)
                .mapToObj(index -> RestServiceClient.Command.of()
                        .set(NAME, ER_NAME_TEMPLATE.formatted(provider, region, index + 1))
                        .set(PROVIDER, provider)
                        .set("linkListener", true)
                        .set(REGION, region)
                        .set("hostSize", Optional.ofNullable(edgeRouterSize).orElse(SMALL)))
                .toList();
        var body = RestServiceClient.Command.of()
                .set(NAME, networkName)
                .set(NETWORK_GROUP_ID, networkGroupId)
                .set(PROVIDER, provider)
                .set(REGION, region)
                .set(SIZE, Optional.ofNullable(networkControllerSize).orElse(SMALL))
                .set(EDGE_ROUTERS, edgeRouters)
                .set("edgeRouterPolicies", List.of(
                        RestServiceClient.Command.of()
                                .set(NAME, "Edge Router Policy All/All")
                                .set("endpointAttributes", List.of("#all"))
                                .set("edgeRouterAttributes", List.of("#all"))
                ))
                .set("serviceEdgeRouterPolicies", List.of(
                        RestServiceClient.Command.of()
                               .set(NAME, "Service Edge Router Policy All/All")
                               .set(SEMANTIC, ANY_OF)
                               .set("serviceAttributes", List.of("#all"))
                               .set("edgeRouterAttributes", List.of("#all"))
                ))
                .set("servicePolicies", List.of())
                .set("postureChecks", List.of());
        // HAL JSON is requested because the reply is decoded into Network.
        var authHeader = tokenProvider.withRetry(AUDIENCE)
                .andThen(h -> h.setAccept(List.of(MediaTypes.HAL_JSON)));
        var apiRequest = (Function<RestServiceClient.Capture, Network>) c -> restServiceClient.post(body,
                CREATE_NETWORK_URI.expand(coreServiceUrl),
                authHeader,
                forType(Network.class),
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        // Empty when tryWithCapture yields null.
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    /**
     * Builds the v3 assembly. The logical edgeRouters list carries names only, while hosting says
     * where the controller and each router run. Both policy lists are sent empty, unlike on the v2
     * path.
     */
    public Optional<Network> createV8Network(String networkName, UUID networkGroupId, String provider, String region,
                                             String networkControllerSize, int edgeRouterCount, String edgeRouterSize) {
        var edgeRouters = IntStream.range(0, edgeRouterCount)
                .mapToObj(index -> RestServiceClient.Command.of()
                        .set(NAME, ER_NAME_TEMPLATE.formatted(provider, region, index + 1)))
                .toList();
        // Uses the same name formula as edgeRouters, so entry i in both lists carries the same
        // name; the name is what pairs a logical router with its hosting spec.
        var hostingERs = IntStream.range(0, edgeRouterCount)
                .mapToObj(index -> RestServiceClient.Command.of()
                        .set(NAME, ER_NAME_TEMPLATE.formatted(provider, region, index + 1))
                        .set(PROVIDER, provider)
                        .set("linkListener", true)
                        .set(REGION, region)
                        .set("hostSize", Optional.ofNullable(edgeRouterSize).orElse(SMALL)))
                .toList();
        var body = RestServiceClient.Command.of()
                .set(NAME, networkName)
                .set(NETWORK_GROUP_ID, networkGroupId)
                .set(EDGE_ROUTERS, edgeRouters)
                .set("edgeRouterPolicies", List.of())
                .set("serviceEdgeRouterPolicies", List.of())
                .set("hosting", RestServiceClient.Command.of()
                        .set("networkControllers",
                                List.of(RestServiceClient.Command.of()
                                        .set(NAME, networkName)
                                        .set(PROVIDER, provider)
                                        .set(REGION, region)
                                        .set(SIZE, Optional.ofNullable(networkControllerSize).orElse(SMALL)))
                        )
                        .set(EDGE_ROUTERS, hostingERs)
                );
        var authHeader = tokenProvider.withRetry(AUDIENCE)
                .andThen(h -> h.setAccept(List.of(MediaTypes.HAL_JSON)));
        var apiRequest = (Function<RestServiceClient.Capture, Network>) c -> restServiceClient.post(body,
                CREATE_V8_NETWORK_URI.expand(coreServiceUrl),
                authHeader,
                forType(Network.class),
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    /**
     * networkType picks v2 or v3 in the path, so passing the wrong type sends the request to the
     * other API version.
     */
    public Optional<Network> getNetworkById(UUID networkId, NetworkType networkType) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Network>) c -> restServiceClient.get(
                NETWORK_BY_ID_URI.expand(coreServiceUrl, getApiVersion(networkType), networkId),
                authHeader,
                forType(Network.class),
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    public Set<Network> findNetworksByNetworkGroupId(UUID networkGroupId) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        // The anonymous ParameterizedTypeReference takes Set<Network> from the cast target, which
        // the Class-based forType used elsewhere cannot express for a generic type.
        var apiRequest = (Function<RestServiceClient.Capture, Set<Network>>) c -> restServiceClient.get(
                NETWORKS_BY_NETWORK_GROUP_ID_URI.expand(coreServiceUrl, networkGroupId),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        // Returned as tryWithCapture gives it, with no Optional wrapping as the single-object
        // lookups have.
        return tryWithCapture(apiRequest);
    }

    public Optional<Network> suspendNetwork(UUID networkId, NetworkType networkType) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        // Suspend and resume PUT an empty Command; the path alone names the state change.
        var apiRequest = (Function<RestServiceClient.Capture, Network>) c -> restServiceClient.put(Command.of(),
                SUSPEND_NETWORK_BY_ID_URI.expand(coreServiceUrl, getApiVersion(networkType), networkId),
                authHeader,
                forType(Network.class),
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    public Optional<Network> resumeNetwork(UUID networkId, NetworkType networkType) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Network>) c -> restServiceClient.put(Command.of(),
                RESUME_NETWORK_BY_ID_URI.expand(coreServiceUrl, getApiVersion(networkType), networkId),
                authHeader,
                forType(Network.class),
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    /**
     * Controllers are always read from v2 whatever the network type, with meta=describeCloudHost
     * fixed in the query.
     */
    public Set<NetworkController> getNetworkControllersByNetworkId(UUID networkId) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Set<NetworkController>>) c -> restServiceClient.get(
                NETWORK_CONTROLLERS_BY_NETWORK_ID_URI.expand(coreServiceUrl, networkId),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return tryWithCapture(apiRequest);
    }


    /**
     * Map.of throws NullPointerException on a null name, so a name must be given.
     */
    public Optional<NetworkController> updateControllerName(UUID networkControllerId, String name) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, NetworkController>) c -> restServiceClient.patch(
                Command.of(Map.of(NAME, name)),
                NETWORK_CONTROLLER_BY_ID_URI.expand(coreServiceUrl, networkControllerId),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    /**
     * Always targets the v2 path through V7, whatever the network's type. Map.of rejects null for
     * either name or ownerIdentityId.
     */
    public Optional<Network> updateNameAndOwnerIdentity(UUID networkId, String name, UUID ownerIdentityId) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Network>) c -> restServiceClient.patch(
                Command.of(Map.of(NAME, name, "ownerIdentityId", ownerIdentityId)),
                NETWORK_BY_ID_URI.expand(coreServiceUrl, getApiVersion(NetworkType.V7), networkId),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    public void deleteNetwork(UUID networkId, NetworkType networkType) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        // Typed to Void to fit the Function shape tryWithCapture expects; the lambda must return
        // null, and the result is discarded.
        var apiRequest = (Function<RestServiceClient.Capture, Void>) c -> {
            // DELETE carries an empty Command body, as suspend and resume do.
            restServiceClient.delete(Command.of(),
                    NETWORK_BY_ID_URI.expand(coreServiceUrl, getApiVersion(networkType), networkId),
                    authHeader,
                    new ParameterizedTypeReference<>() {
                    },
                    c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
            );
            return null;
        };
        tryWithCapture(apiRequest);
    }

    /**
     * Like the controller lookup, always v2 with meta=describeCloudHost fixed in the query.
     */
    public Set<EdgeRouter> getEdgeRoutersByNetworkId(UUID networkId) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Set<EdgeRouter>>) c -> restServiceClient.get(
                EDGE_ROUTERS_BY_NETWORK_ID_URI.expand(coreServiceUrl, networkId),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return tryWithCapture(apiRequest);
    }

    /**
     * The execution path uses the version segment chosen from networkType, so it must match the
     * API the execution belongs to.
     */
    public Optional<Execution> getExecutionById(UUID executionId, NetworkType networkType) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Execution>) c -> restServiceClient.get(
                EXECUTION_BY_ID_URI.expand(coreServiceUrl, getApiVersion(networkType), executionId),
                authHeader,
                forType(Execution.class),
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return Optional.ofNullable(tryWithCapture(apiRequest));
    }

    /**
     * Takes no arguments; the provider list always comes from v3.
     */
    public Set<CloudProvider> listCloudProviders() {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Set<CloudProvider>>) c -> restServiceClient.get(
                GET_CLOUD_PROVIDERS_URI.expand(coreServiceUrl),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return tryWithCapture(apiRequest);
    }

    /**
     * expand inserts provider into the query and encodes it, so values with reserved characters
     * arrive intact.
     */
    public Set<Region> listRegionsForProvider(String provider) {
        var authHeader = tokenProvider.withRetry(AUDIENCE);
        var apiRequest = (Function<RestServiceClient.Capture, Set<Region>>) c -> restServiceClient.get(
                GET_REGIONS_BY_PROVIDER_URI.expand(coreServiceUrl, provider),
                authHeader,
                new ParameterizedTypeReference<>() {
                },
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
        );
        return tryWithCapture(apiRequest);
    }

    /**
     * V8 maps to v3; V7 and null map to v2. For example, V8 with NETWORK_BY_ID_URI gives
     * {host}/core/v3/networks/{id}.
     */
    private String getApiVersion(NetworkType networkType) {
        return NetworkType.V8 == networkType ? "v3" : "v2";
    }
}

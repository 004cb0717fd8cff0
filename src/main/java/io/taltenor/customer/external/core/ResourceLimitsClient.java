/*
 * Creates, finds and updates resource limits held by the core service, both for network groups and
 * for single networks. Every method follows one pattern: it builds a Command body or query URI,
 * gets a header consumer for the core audience from the injected InterServiceTokenProvider, wraps
 * the HTTP call in a Function of Capture and passes it to tryWithCapture. Results come back as
 * Optionals, which are empty when tryWithCapture returns null.
 */
package io.taltenor.customer.external.core;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;
import io.taltenor.customer.external.core.domain.NetworkGroupLimit;
import io.taltenor.customer.external.core.domain.NetworkLimit;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

import static io.taltenor.customer.external.ClientUtils.tryWithCapture;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

@Service
@Slf4j
public class ResourceLimitsClient {

	private final String coreServiceUrl;
	private final RestServiceClient restServiceClient;
	private final InterServiceTokenProvider tokenProvider;

	private static final String AUDIENCE = "io.taltenor.core";

	/**
	 * Used by the create POST. Updates go to the by-id form and lookups go to the networkGroupId
	 * query form.
	 */
	protected static final UriTemplate NETWORK_GROUP_LIMITS_URI = new UriTemplate("{host}/core/v2/network-group-limits");
	protected static final UriTemplate NETWORK_GROUP_LIMIT_BY_ID_URI = new UriTemplate("{host}/core/v2/network-group-limits/{id}");

	protected static final UriTemplate FIND_NG_LIMIT_BY_NG_URI = new UriTemplate("{host}/core/v2/network-group-limits?networkGroupId={networkGroupId}");
	
	protected static final UriTemplate NETWORK_LIMITS_URI = new UriTemplate("{host}/core/v2/network-limits");

	@Autowired
	public ResourceLimitsClient(RestServiceClient restServiceClient,
								InterServiceTokenProvider tokenProvider,
								@Value("${io.taltenor.core.serviceUrl}") String coreServiceUrl) {
		this.coreServiceUrl = coreServiceUrl;
		this.restServiceClient = restServiceClient;
		this.tokenProvider = tokenProvider;
	}

	public Optional<NetworkGroupLimit> createNetworkGroupLimit(UUID networkGroupId, int networkCount, int defaultEndpointCount) {

		// Unlike NetworkGroupClient, the UUID and the ints go into the Command as objects rather
		// than as strings.
		final Command body = Command.of()
				.set("networkGroupId", networkGroupId)
				.set("networkCount", networkCount)
				.set("defaultEndpointCount", defaultEndpointCount);

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		// ParameterizedTypeReference.forType is enough here because the response is a plain class.
		// The Set lookup below needs an anonymous subclass to keep its generic type.
		final Function<Capture,NetworkGroupLimit> apiRequest = (c) -> restServiceClient.post(body,
					NETWORK_GROUP_LIMITS_URI.expand(coreServiceUrl), authHeader, ParameterizedTypeReference.forType(NetworkGroupLimit.class),
					c.andHush(UNAUTHORIZED, FORBIDDEN));
		return Optional.ofNullable(tryWithCapture(apiRequest));
	}

	public Optional<NetworkGroupLimit> findNetworkGroupLimit(UUID networkGroupId) {

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		// The query can match several limits, so the response is read as a Set.
		final Function<Capture,Set<NetworkGroupLimit>> apiRequest = (c) -> restServiceClient.get(FIND_NG_LIMIT_BY_NG_URI.expand(coreServiceUrl, networkGroupId), authHeader, new ParameterizedTypeReference<Set<NetworkGroupLimit>>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

		// A null result and an empty set both give an empty Optional. With two or more limits, the
		// first in the set's iteration order is returned, which a Set does not fix, so the result
		// is only determined when the group has a single limit.
		return Optional.ofNullable(tryWithCapture(apiRequest)).stream().flatMap(Set::stream).findFirst();
	}

	public Optional<NetworkGroupLimit> updateNetworkGroupLimit(UUID networkGroupLimitId, int networkCount) {
		// The PATCH body carries only networkCount. The id in the path is the limit's own id, not
		// a network group id.
		final Command body = Command.of()
				.set("networkCount", networkCount);

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		final Function<Capture,NetworkGroupLimit> apiRequest = (c) -> restServiceClient.patch(body,
				NETWORK_GROUP_LIMIT_BY_ID_URI.expand(coreServiceUrl, networkGroupLimitId), authHeader, ParameterizedTypeReference.forType(NetworkGroupLimit.class),
				c.andHush(UNAUTHORIZED, FORBIDDEN));
		return Optional.ofNullable(tryWithCapture(apiRequest));
	}

	public Optional<NetworkLimit> createNetworkLimit(UUID networkId, int endpointCount) {

		// This is a limit for a single network, posted to its own endpoint, separate from the
		// group limits.
		final Command body = Command.of()
				.set("networkId", networkId)
				.set("endpointCount", endpointCount);

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		final Function<Capture,NetworkLimit> apiRequest = (c) -> restServiceClient.post(body,
				NETWORK_LIMITS_URI.expand(coreServiceUrl), authHeader, ParameterizedTypeReference.forType(NetworkLimit.class),
				c.andHush(UNAUTHORIZED, FORBIDDEN));
		return Optional.ofNullable(tryWithCapture(apiRequest));
	}
}

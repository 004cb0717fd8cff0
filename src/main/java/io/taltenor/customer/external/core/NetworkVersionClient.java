/*
 * Fetches the core service's default network version. getDefaultVersion builds the header consumer
 * for the core audience, runs a GET through tryWithCapture that returns a list, and reduces that
 * list to its first entry.
 */
package io.taltenor.customer.external.core;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.customer.external.core.domain.NetworkVersion;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

import static io.taltenor.customer.external.ClientUtils.tryWithCapture;

@Service
@Slf4j
public class NetworkVersionClient {

	private final String coreServiceUrl;
	private final RestServiceClient restServiceClient;
	private final InterServiceTokenProvider tokenProvider;

	private static final String AUDIENCE = "io.taltenor.core";

	/**
	 * The query asks only for versions marked default, yet the response is still read as a list.
	 */
	protected static final UriTemplate GET_DEFAULT_URI = new UriTemplate("{host}/core/v2/network-versions?default=true");

	@Autowired
	public NetworkVersionClient(RestServiceClient restServiceClient,
								InterServiceTokenProvider tokenProvider,
								@Value("${io.taltenor.core.serviceUrl}") String coreServiceUrl) {
		this.coreServiceUrl = coreServiceUrl;
		this.restServiceClient = restServiceClient;
		this.tokenProvider = tokenProvider;
	}

	public Optional<NetworkVersion> getDefaultVersion() {

		// The header consumer uses the same audience string as the other core clients, but comes
		// from InterServiceTokenProvider rather than TokenProvider.
		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,List<NetworkVersion>> apiRequest = (c) -> restServiceClient.get(GET_DEFAULT_URI.expand(coreServiceUrl), authHeader, new ParameterizedTypeReference<List<NetworkVersion>>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

		// A null result and an empty list both yield an empty Optional. Otherwise the element at
		// index 0 is returned, so [v1, v2] returns v1 and ignores v2.
		return Optional.ofNullable(tryWithCapture(apiRequest)).filter(Predicate.not(List::isEmpty))
				.flatMap(versions -> Optional.of(versions.get(0)));
	}
}

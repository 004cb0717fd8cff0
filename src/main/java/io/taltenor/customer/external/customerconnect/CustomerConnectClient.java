/*
 * Wraps the provider endpoints of a remote service in typed Java calls that create, delete, fetch
 * by id and search by name. Each method gets an authorization header from a TokenProvider for one
 * fixed audience. It then builds a lambda that makes the HTTP call through the shared
 * RestServiceClient with an expanded UriTemplate, and hands that lambda to
 * ClientUtils.tryWithCapture. Every call passes capture.andHush for 401 and 403 responses.
 * Creation and lookups turn a null result into an empty Optional, while deletion discards its
 * result.
 */
package io.taltenor.customer.external.customerconnect;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.customer.external.ClientUtils;
import io.taltenor.customer.external.TokenProvider;
import io.taltenor.customer.external.customerconnect.domain.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

@Service
@Slf4j
public class CustomerConnectClient {

	/**
	 * Base URL that fills the {host} variable of every template in this class.
	 */
	private final String customerConnectServiceUrl;
	private final RestServiceClient restServiceClient;
	private final TokenProvider tokenProvider;

	/**
	 * Audience passed to withRetry by every method here, whichever TokenProvider is used.
	 */
	private static final String AUDIENCE = "io.taltenor.app";

	public CustomerConnectClient(
		RestServiceClient restServiceClient,
		TokenProvider tokenProvider,
		@Value("${io.taltenor.customerConnect.serviceUrl}")
			String customerConnectServiceUrl
	) {
		this.customerConnectServiceUrl = customerConnectServiceUrl;
		this.restServiceClient = restServiceClient;
		this.tokenProvider = tokenProvider;
	}

	/**
	 * A host value h expands to h/providers.
	 */
	protected static final UriTemplate CREATE_PROVIDER_URI = new UriTemplate(
		"{host}/providers"
	);

	public Optional<Provider> createProvider(
		@NonNull final String name,
		@NonNull final UUID networkId,
		@NonNull final UUID organizationId
	) {
		// Copies the fields into a mutable HashMap for Command.of; UUIDs are sent in canonical
		// text form, such as 123e4567-e89b-12d3-a456-426614174000.
		var args = new HashMap<String, String>(
			Map.of(
				"name",
				name,
				"networkId",
				networkId.toString(),
				"organizationId",
				organizationId.toString()
			)
		);
		// The header is fetched once, before the lambda is built, and the lambda captures it
		// rather than fetching its own.
		var authHeader = this.tokenProvider.withRetry(AUDIENCE);
		Function<Capture, Provider> apiRequest = (capture) ->
			this.restServiceClient.post(
					RestServiceClient.Command.of(args),
					CREATE_PROVIDER_URI.expand(this.customerConnectServiceUrl),
					authHeader,
					new ParameterizedTypeReference<Provider>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
		// A null result from tryWithCapture becomes Optional.empty().
		return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
	}

	/**
	 * Shared by delete and get; host h and id u expand to h/providers/u.
	 */
	protected static final UriTemplate PROVIDER_BY_ID_URI = new UriTemplate(
		"{host}/providers/{id}"
	);

	public void deleteProvider(final UUID providerId) {
		var authHeader = this.tokenProvider.withRetry(AUDIENCE);
		// The lambda is typed Function<Capture, Void>, so it must return null after the delete
		// call.
		Function<Capture, Void> apiRequest = (capture) -> {
			this.restServiceClient.delete(
					RestServiceClient.Command.of(),
					PROVIDER_BY_ID_URI.expand(
						this.customerConnectServiceUrl,
						providerId
					),
					authHeader,
					new ParameterizedTypeReference<Object>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
			return null;
		};
		// The returned value is discarded, so the caller gets no response data.
		ClientUtils.tryWithCapture(apiRequest);
	}

	/**
	 * Lets the caller supply the token source; the base URL, audience and RestServiceClient still
	 * come from this instance.
	 */
	public Optional<Provider> getProviderById(
		final UUID providerId,
		TokenProvider clientTokenProvider
	) {
		var authHeader = clientTokenProvider.withRetry(AUDIENCE);
		Function<Capture, Provider> apiRequest = (capture) ->
			this.restServiceClient.get(
					PROVIDER_BY_ID_URI.expand(
						this.customerConnectServiceUrl,
						providerId
					),
					authHeader,
					new ParameterizedTypeReference<Provider>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
		return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
	}

	public Optional<Provider> getProviderById(final UUID providerId) {
		return getProviderById(providerId, this.tokenProvider);
	}

	/**
	 * The name fills a query parameter, so the endpoint answers with a collection rather than a
	 * single provider.
	 */
	protected static final UriTemplate PROVIDERS_BY_NAME_URI = new UriTemplate(
		"{host}/providers?name={name}"
	);

	public Optional<Provider> findByName(@NonNull String name) {
		var authHeader = this.tokenProvider.withRetry(AUDIENCE);
		Function<Capture, Set<Provider>> apiRequest = (capture) ->
			this.restServiceClient.get(
					PROVIDERS_BY_NAME_URI.expand(
						this.customerConnectServiceUrl,
						name
					),
					authHeader,
					new ParameterizedTypeReference<Set<Provider>>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
		
		// Takes the first element the Set yields, so with several matches the choice follows the
		// set's iteration order; a null or empty result gives Optional.empty().
		return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest))
			.flatMap((results) -> results.stream().findFirst());
	}
}

/*
 * Creates, deletes and fetches frontdoor records on a connector service reached through two
 * configured base URLs. createFrontdoor posts to the legacy URL. createFrontdoorV2,
 * deleteFrontdoor and getFrontdoorById all use the current URL, under the /frontdoor/v2 path. Each
 * method gets an authorization header for a single fixed audience, wraps the RestServiceClient
 * call in a lambda that passes capture.andHush for 401 and 403, and runs it through
 * ClientUtils.tryWithCapture. A null result becomes an empty Optional, and deletion discards its
 * result.
 */
package io.taltenor.customer.external.frontdoor;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.customer.external.ClientUtils;
import io.taltenor.customer.external.TokenProvider;
import io.taltenor.customer.external.frontdoor.domain.Frontdoor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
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
public class FrontdoorClient {

	/**
	 * Used only by createFrontdoor.
	 */
	private final String zrokConnectorLegacyServiceUrl;
	/**
	 * Host for the v2 creation, deletion and lookup calls.
	 */
	private final String zrokConnectorServiceUrl;
	private final RestServiceClient restServiceClient;
	private final TokenProvider tokenProvider;

	/**
	 * Audience passed to withRetry by every method in this class.
	 */
	private static final String AUDIENCE = "io.taltenor.app";

	public FrontdoorClient(
		RestServiceClient restServiceClient,
		TokenProvider tokenProvider,
		@Value("${io.taltenor.zrokConnector.legacy.serviceUrl}")
			String zrokConnectorLegacyServiceUrl,
		@Value("${io.taltenor.zrokConnector.serviceUrl}")
			String zrokConnectorServiceUrl
	) {
		this.zrokConnectorLegacyServiceUrl = zrokConnectorLegacyServiceUrl;
		this.zrokConnectorServiceUrl = zrokConnectorServiceUrl;
		this.restServiceClient = restServiceClient;
		this.tokenProvider = tokenProvider;
	}

	/**
	 * Expanded only with the legacy URL: host h gives h/frontdoor.
	 */
	protected static final UriTemplate CREATE_FRONTDOOR_URI = new UriTemplate(
		"{host}/frontdoor"
	);

	// Creates the frontdoor through the legacy connector service.
	public Optional<Frontdoor> createFrontdoor(UUID organizationId) {
		// organizationId has no @NonNull here, so a null id fails with NullPointerException at
		// toString, before any token is requested.
		var args = new HashMap<String, String>(
			Map.of("organizationId", organizationId.toString())
		);
		var authHeader = this.tokenProvider.withRetry(AUDIENCE);
		Function<Capture, Frontdoor> apiRequest = (capture) ->
			this.restServiceClient.post(
					RestServiceClient.Command.of(args),
					CREATE_FRONTDOOR_URI.expand(
						this.zrokConnectorLegacyServiceUrl
					),
					authHeader,
					new ParameterizedTypeReference<Frontdoor>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
		return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
	}

	protected static final UriTemplate CREATE_FRONTDOOR_V2_URI = new UriTemplate(
		"{host}/frontdoor/v2"
	);

	public Optional<Frontdoor> createFrontdoorV2(
		@NonNull final UUID organizationId,
		@NonNull final String defaultNamespaceName
	) {
		// The namespace name is lowercased before sending, so "TeamOne" is posted as "teamone".
		var args = new HashMap<String, String>(
			Map.of(
				"organizationId",
				organizationId.toString(),
				"defaultNamespaceName",
				defaultNamespaceName.toLowerCase()
			)
		);
		var authHeader = this.tokenProvider.withRetry(AUDIENCE);
		Function<Capture, Frontdoor> apiRequest = (capture) ->
			this.restServiceClient.post(
					RestServiceClient.Command.of(args),
					CREATE_FRONTDOOR_V2_URI.expand(this.zrokConnectorServiceUrl),
					authHeader,
					new ParameterizedTypeReference<Frontdoor>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
		return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
	}

	/**
	 * Shares the /frontdoor/v2 prefix with creation; host h and id u expand to h/frontdoor/v2/u.
	 */
	protected static final UriTemplate FRONTDOOR_BY_ID_URI = new UriTemplate(
		"{host}/frontdoor/v2/{id}"
	);

	public void deleteFrontdoor(final UUID frontdoorId) {
		var authHeader = this.tokenProvider.withRetry(AUDIENCE);
		// Must return null to satisfy Function<Capture, Void>.
		Function<Capture, Void> apiRequest = (capture) -> {
			this.restServiceClient.delete(
					RestServiceClient.Command.of(),
					FRONTDOOR_BY_ID_URI.expand(
						this.zrokConnectorServiceUrl,
						frontdoorId
					),
					authHeader,
					new ParameterizedTypeReference<Object>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
			return null;
		};
		// The result is ignored, so the caller receives no response data.
		ClientUtils.tryWithCapture(apiRequest);
	}

	/**
	 * The tokenProvider parameter shadows the field, so this method takes its header from the
	 * caller's provider. The base URL and client are still this instance's.
	 */
	public Optional<Frontdoor> getFrontdoorById(
		final UUID frontdoorId,
		TokenProvider tokenProvider
	) {
		var authHeader = tokenProvider.withRetry(AUDIENCE);
		Function<Capture, Frontdoor> apiRequest = (capture) ->
			this.restServiceClient.get(
					FRONTDOOR_BY_ID_URI.expand(
						this.zrokConnectorServiceUrl,
						frontdoorId
					),
					authHeader,
					new ParameterizedTypeReference<Frontdoor>() {},
					capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
				);
		return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
	}

	/**
	 * Delegates with the injected provider, so both overloads build the same request.
	 */
	public Optional<Frontdoor> getFrontdoorById(final UUID frontdoorId) {
		return getFrontdoorById(frontdoorId, this.tokenProvider);
	}
}

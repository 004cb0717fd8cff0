/*
 * Wraps the core service's REST endpoints for network groups and stored secrets. Each method gets
 * a header consumer from the token provider for the core audience, wraps the HTTP call in a
 * Function of Capture, and hands that function to tryWithCapture. Single results come back as an
 * Optional, which is empty when tryWithCapture yields null. The three fields are set once in the
 * constructor and shared by all methods, so calls keep no state between them.
 */
package io.taltenor.customer.external.core;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;
import io.taltenor.customer.external.TokenProvider;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.StoredSecret;

import java.util.HashMap;
import java.util.Map;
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

@Service
@Slf4j
public class NetworkGroupClient {

	private final String coreServiceUrl;
	private final RestServiceClient restServiceClient;
	private final TokenProvider tokenProvider;

	/**
	 * Audience passed to tokenProvider.withRetry by every method in this class.
	 */
	private static final String AUDIENCE = "io.taltenor.core";

	/**
	 * Each template fills {host} with coreServiceUrl. The by-id forms fill {id} second, so
	 * expand(coreServiceUrl, id) depends on that positional order.
	 */
	protected static final UriTemplate CREATE_NETWORK_GROUP_URI = new UriTemplate("{host}/core/v2/network-groups");
	protected static final UriTemplate NETWORK_GROUP_BY_ID_URI = new UriTemplate("{host}/core/v2/network-groups/{id}");

	/**
	 * The billing account id is sent as a query parameter, so one lookup can match several groups,
	 * which is why the caller gets a Set.
	 */
	protected static final UriTemplate FIND_NG_BY_BILLING_ACCT_URI = new UriTemplate("{host}/core/v2/network-groups?billingAccountId={billingAccountId}");
	
	protected static final UriTemplate CREATE_STORED_SECRET_URI = new UriTemplate("{host}/core/v3/stored-secrets");
	protected static final UriTemplate STORED_SECRET_BY_ID_URI = new UriTemplate("{host}/core/v3/stored-secrets/{id}");
	/**
	 * Only getStoredSecretById uses this includeValue form; deleteStoredSecret uses the plain
	 * by-id template.
	 */
	protected static final UriTemplate STORED_SECRET_BY_ID_WITH_VALUE_URI = new UriTemplate("{host}/core/v3/stored-secrets/{id}?includeValue=true");

	@Autowired
	public NetworkGroupClient(RestServiceClient restServiceClient,
							  TokenProvider tokenProvider,
							  @Value("${io.taltenor.core.serviceUrl}") String coreServiceUrl) {
		this.coreServiceUrl = coreServiceUrl;
		this.restServiceClient = restServiceClient;
		this.tokenProvider = tokenProvider;
	}

	public Optional<NetworkGroup> createNetworkGroup(String networkGroupName, UUID ownerIdentityId, UUID billingAccountId) {
		// The map is copied into a HashMap because Map.of is immutable, and the optional put below
		// would otherwise throw UnsupportedOperationException. Map.of and toString also throw
		// NullPointerException on a null name or ownerIdentityId, so both are required.
		Map<String, String> args = new HashMap<>(Map.of(
				"name", networkGroupName,
				"ownerIdentityId", ownerIdentityId.toString()
		));

		// A null billingAccountId leaves the key out of the body instead of sending a null value.
		// For example, name "edge" with an owner and no billing id gives a body with only name and
		// ownerIdentityId.
		Optional.ofNullable(billingAccountId)
				.ifPresentOrElse(uuid -> args.put("billingAccountId", uuid.toString()),
						() -> log.debug("No billing account id for network group {}", networkGroupName));

		// The consumer is obtained once per method call, before the lambda, so every run of
		// apiRequest shares it.
		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,NetworkGroup> apiRequest = (c) -> restServiceClient.post(
				Command.of(args), CREATE_NETWORK_GROUP_URI.expand(coreServiceUrl), authHeader,
				new ParameterizedTypeReference<NetworkGroup>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

		// A null from tryWithCapture reaches the caller as an empty Optional rather than as null.
		return Optional.ofNullable(tryWithCapture(apiRequest));
	}

	public void deleteNetworkGroup(UUID networkGroupId) {
		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,Void> apiRequest = (c) -> {
			restServiceClient.delete(Command.of(), NETWORK_GROUP_BY_ID_URI.expand(coreServiceUrl, networkGroupId),
					authHeader, new ParameterizedTypeReference<Object>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
			// Function needs a return value even though the DELETE response is discarded, so the
			// lambda yields null.
			return null;
		};

		tryWithCapture(apiRequest);
	}

	public Set<NetworkGroup> findNetworkGroupsByBillingAccountId(UUID billingAccountId) {
		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,Set<NetworkGroup>> apiRequest = (c) -> restServiceClient.get(FIND_NG_BY_BILLING_ACCT_URI.expand(coreServiceUrl, billingAccountId), authHeader, new ParameterizedTypeReference<Set<NetworkGroup>>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

		// The result is returned without Optional wrapping, so the caller gets exactly what
		// tryWithCapture returns, including null.
		return tryWithCapture(apiRequest);
	}

	/**
	 * The tokenProvider parameter shadows the field, so the header comes from whatever provider
	 * the caller passes; the one-argument overload passes the injected field.
	 */
	public Optional<NetworkGroup> getNetworkGroupById(UUID networkGroupId,TokenProvider tokenProvider) {

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,NetworkGroup> apiRequest = (c) -> restServiceClient.get(NETWORK_GROUP_BY_ID_URI.expand(coreServiceUrl, networkGroupId), authHeader, new ParameterizedTypeReference<NetworkGroup>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

		return Optional.ofNullable(tryWithCapture(apiRequest));
	}

	public Optional<NetworkGroup> getNetworkGroupById(UUID networkGroupId) {
		return getNetworkGroupById(networkGroupId,tokenProvider);
	}

	public Optional<NetworkGroup> updateNetworkGroupAttributes(UUID networkGroupId, final String name, final UUID ownerIdentityId, final UUID billingAccountId) {

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,NetworkGroup> apiRequest = (c) -> {
			// The map is built inside the lambda, so each run of apiRequest rebuilds it and
			// repeats the billing id check. The same null rules as createNetworkGroup apply to
			// name and ownerIdentityId.
			Map<String, String> args = new HashMap<>(Map.of(
					"name", name,
					"ownerIdentityId", ownerIdentityId.toString()
			));

			Optional.ofNullable(billingAccountId)
					.ifPresentOrElse(uuid -> args.put("billingAccountId", uuid.toString()),
							() -> log.debug("No billing account id for network group {}", networkGroupId));

			return restServiceClient.patch(Command.of(args), NETWORK_GROUP_BY_ID_URI.expand(coreServiceUrl, networkGroupId),
					authHeader, new ParameterizedTypeReference<NetworkGroup>() {
					}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
		};

		return Optional.ofNullable(tryWithCapture(apiRequest));
	}
	
	
public Optional<StoredSecret> createStoredSecret(UUID networkGroupId, String name, String value) {
		
		// The type is always sent as GENERIC, and the body is built once, outside the lambda.
		// networkGroupId.toString() throws NullPointerException on a null id.
		Command body = Command.of()
				.set("networkGroupId", networkGroupId.toString())
				.set("name", name)
				.set("type", "GENERIC")
				.set("value", value);
		
		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		
		Function<Capture,StoredSecret> apiRequest = (c) -> restServiceClient.post(body,
				CREATE_STORED_SECRET_URI.expand(coreServiceUrl), authHeader,
				new ParameterizedTypeReference<StoredSecret>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

		return Optional.ofNullable(tryWithCapture(apiRequest));
	}

	public Optional<StoredSecret> getStoredSecretById(UUID storedSecretId) {

		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		// Unlike the other calls here, NOT_FOUND is added to the statuses passed to andHush, and
		// the secret value is requested through the includeValue query.
		Function<Capture,StoredSecret> apiRequest = (c) -> restServiceClient.get(STORED_SECRET_BY_ID_WITH_VALUE_URI.expand(coreServiceUrl, storedSecretId), authHeader, new ParameterizedTypeReference<StoredSecret>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));

		return Optional.ofNullable(tryWithCapture(apiRequest));
	}

	public void deleteStoredSecret(UUID storedSecretId) {
		final Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);

		Function<Capture,Void> apiRequest = (c) -> {
			restServiceClient.delete(Command.of(), STORED_SECRET_BY_ID_URI.expand(coreServiceUrl, storedSecretId),
					authHeader, new ParameterizedTypeReference<Object>() {}, c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
			return null;
		};

		tryWithCapture(apiRequest);
	}
}

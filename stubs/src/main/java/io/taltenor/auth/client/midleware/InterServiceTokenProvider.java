// Replacement of the maker's auth library: this service's own tokens for calling other services. It
// gets a client-credentials token from the identity provider (client id/secret), exchanges it at the
// auth service for one token per audience, keeps them, and renews those near expiry on the
// TaskScheduler. The auth service also tells the identity id these tokens carry.
package io.taltenor.auth.client.midleware;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class InterServiceTokenProvider {

    /** Audience of the auth service, used when only the identity is wanted. */
    private static final String AUTH_AUDIENCE = "io.taltenor.auth";
    /** Tokens closer than this to expiry are renewed. */
    private static final Duration RENEW_BEFORE = Duration.ofMinutes(5);
    private static final int ATTEMPTS = 3;

    private record Token(String value, Instant expiresAt) {
        boolean fresh() {
            return Instant.now().plus(RENEW_BEFORE).isBefore(expiresAt);
        }
    }

    private final Supplier<String> clientId;
    private final Supplier<String> clientSecret;
    private final RestServiceClient client;
    private final Auth0JwtValidator auth0JwtValidator;
    private final String authServiceUrl;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private volatile Token providerToken;
    private volatile UUID localServiceIdentity;

    public InterServiceTokenProvider(TaskScheduler taskScheduler, Supplier<String> clientId, Supplier<String> clientSecret,
                                     RestServiceClient client, Auth0JwtValidator auth0JwtValidator, String authServiceUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.client = client;
        this.auth0JwtValidator = auth0JwtValidator;
        this.authServiceUrl = authServiceUrl;
        taskScheduler.scheduleWithFixedDelay(this::renewExpiring, Instant.now().plus(Duration.ofMinutes(1)), Duration.ofMinutes(1));
    }

    /** A valid token for the audience, fetched when none is held or the held one is near expiry. */
    public String getToken(String audience) {
        Token token = tokens.get(audience);
        return token != null && token.fresh() ? token.value() : fetch(audience).value();
    }

    /** Adds "Authorization: Bearer" with the audience's token when run; token fetching is tried up to 3 times. */
    public Consumer<HttpHeaders> withRetry(String audience) {
        return headers -> headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + getTokenWithRetry(audience));
    }

    /** The identity id this service's tokens carry. */
    public UUID getLocalServiceIdentity() {
        if (localServiceIdentity == null) {
            getTokenWithRetry(AUTH_AUDIENCE);
        }
        return localServiceIdentity;
    }

    private String getTokenWithRetry(String audience) {
        RuntimeException last = null;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                return getToken(audience);
            } catch (RuntimeException e) {
                last = e;
                log.warn("Attempt {} to get a service token for {} failed: {}", attempt, audience, e.toString());
                if (attempt < ATTEMPTS) {
                    sleep(500L * attempt);
                }
            }
        }
        throw last;
    }

    private synchronized Token fetch(String audience) {
        Token held = tokens.get(audience);
        if (held != null && held.fresh()) {
            return held;
        }
        String bearer = getProviderToken();
        Map<String, Object> response = client.post(Command.of().set("audience", audience),
                URI.create(authServiceUrl + "/auth/v2/tokens"), h -> h.setBearerAuth(bearer),
                new ParameterizedTypeReference<Map<String, Object>>() {}, new Capture());
        Token token = new Token((String) response.get("token"),
                Instant.ofEpochSecond(((Number) response.get("expiresAt")).longValue()));
        localServiceIdentity = UUID.fromString((String) response.get("identityId"));
        tokens.put(audience, token);
        return token;
    }

    /** The identity provider's client-credentials token, verified before use. */
    private String getProviderToken() {
        Token held = providerToken;
        if (held != null && held.fresh()) {
            return held.value();
        }
        Map<String, Object> response = client.post(Command.of()
                        .set("grant_type", "client_credentials")
                        .set("client_id", clientId.get())
                        .set("client_secret", clientSecret.get())
                        .set("audience", auth0JwtValidator.getAudience()),
                URI.create(auth0JwtValidator.getIssuer() + "oauth/token"), h -> { },
                new ParameterizedTypeReference<Map<String, Object>>() {}, new Capture());
        String accessToken = (String) response.get("access_token");
        auth0JwtValidator.validate(accessToken);
        providerToken = new Token(accessToken, Instant.now().plusSeconds(((Number) response.get("expires_in")).longValue()));
        return accessToken;
    }

    private void renewExpiring() {
        tokens.forEach((audience, token) -> {
            if (!token.fresh()) {
                try {
                    fetch(audience);
                } catch (RuntimeException e) {
                    log.warn("Renewing the service token for {} failed: {}", audience, e.toString());
                }
            }
        });
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

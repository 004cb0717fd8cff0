/*
 * Supplies bearer tokens that act as one user identity. Each token is fetched per audience through
 * a masquerade call on AuthClientV2 and then cached for the life of this instance.
 */
package io.taltenor.customer.external;

import static org.springframework.http.HttpHeaders.AUTHORIZATION;

import io.taltenor.auth.clientv2.AuthClientV2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.http.HttpHeaders;

public class IdentityTokenProvider implements TokenProvider {
    private final AuthClientV2 authClientV2;
    private final UUID userIdentity;
    /**
     * Holds one token per audience; nothing in this class evicts or refreshes an entry.
     */
    private final Map<String, String> tokensByAudience = new HashMap<>();

    public IdentityTokenProvider(AuthClientV2 authClientV2, UUID userIdentity) {
        this.authClientV2 = authClientV2;
        this.userIdentity = userIdentity;
    }

    @Override
    public String getToken(String audience) {
        return tokensByAudience.computeIfAbsent(audience, k -> authClientV2.getMasqueradeToken(userIdentity, k));
    }

    @Override
    public Consumer<HttpHeaders> withRetry(String audience) {
        // Each time the returned consumer runs, it adds an Authorization bearer header with the
        // cached or newly fetched token.
        return headers ->
            headers.add(AUTHORIZATION, "Bearer " + getToken(audience));
    }
}

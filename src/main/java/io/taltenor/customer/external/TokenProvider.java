/*
 * Abstraction for getting an access token per audience and a header customizer that attaches it.
 * It also offers an adapter that forwards both calls to InterServiceTokenProvider.
 */
package io.taltenor.customer.external;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;

import java.util.function.Consumer;

import org.springframework.http.HttpHeaders;

public interface TokenProvider {

    String getToken(String audience);

    Consumer<HttpHeaders> withRetry(String audience);

    /**
     * Lets code written against TokenProvider use the inter-service provider unchanged; both
     * methods delegate directly.
     */
    static TokenProvider tokenProviderAdapter(InterServiceTokenProvider interServiceTokenProvider) {
        return new TokenProvider() {
            @Override
            public String getToken(String audience) {
                return interServiceTokenProvider.getToken(audience);
            }

            @Override
            public Consumer<HttpHeaders> withRetry(String audience) {
                return interServiceTokenProvider.withRetry(audience);
            }
        };
    }
}

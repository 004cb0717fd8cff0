// Replacement of the maker's auth library: verifies the client-credentials tokens of the identity
// provider (Auth0 conventions: keys at <issuer>.well-known/jwks.json, token endpoint <issuer>oauth/token).
package io.taltenor.auth.client.midleware;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;

public class Auth0JwtValidator {

    private final String issuer;
    private final String audience;
    private final JwtConsumer jwtConsumer;

    /**
     * @param issuer             the provider's issuer URL, ending with "/"
     * @param audience           the audience its tokens must carry
     * @param requireExpiration  whether tokens without "exp" are refused
     */
    public Auth0JwtValidator(String issuer, String audience, boolean requireExpiration) {
        this.issuer = issuer;
        this.audience = audience;
        JwtConsumerBuilder builder = new JwtConsumerBuilder()
                .setJwsAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE)
                .setEnableRequireIntegrity()
                .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(issuer + ".well-known/jwks.json")))
                .setExpectedIssuer(issuer)
                .setExpectedAudience(audience)
                .setAllowedClockSkewInSeconds(60);
        if (requireExpiration) {
            builder.setRequireExpirationTime();
        }
        this.jwtConsumer = builder.build();
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAudience() {
        return audience;
    }

    /** The verified claims; IllegalArgumentException if the token does not verify. */
    public JwtClaims validate(String token) {
        try {
            return jwtConsumer.processToClaims(token);
        } catch (InvalidJwtException e) {
            throw new IllegalArgumentException("Identity provider token rejected: " + e.getMessage(), e);
        }
    }
}

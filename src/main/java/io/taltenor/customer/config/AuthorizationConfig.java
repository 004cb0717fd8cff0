/*
 * Wires the beans that check incoming JWTs and that let this service call the auth service.
 * Verification keys come from the auth service's JWKS endpoint and feed the JwtConsumer. An
 * inter-service token provider, built from client credentials and the external token validator,
 * authenticates the AuthClientV2. That client, together with the default Domain, builds the
 * StandardResourceResolver behind the where-clause argument resolver. Beans marked !test are
 * absent under the test profile, so that profile has to supply the VerificationKeyResolver,
 * StandardResourceResolver and InterServiceTokenProvider that the unmarked beans inject.
 */
package io.taltenor.customer.config;

import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice;
import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.external.TokenProvider;

import jakarta.validation.Validator;

import java.util.UUID;
import java.util.function.Supplier;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

/**
 * Adds the invalid-token controller advice, the authorization strategy auto-configuration and the
 * authorization context to the context alongside the beans below.
 */
@Import({InvalidTokenControllerAdvice.class, AuthorizationStrategy.AutoConfig.class, AuthorizationContext.class})
@Configuration
public class AuthorizationConfig {

    // Gives the post-processor the injected Validator, so constraint annotations on method
    // parameters and return values of @Validated beans are checked with it.
    @Bean
    public MethodValidationPostProcessor methodValidationPostProcessor(Validator validator) {
        MethodValidationPostProcessor mvpp = new MethodValidationPostProcessor();
        mvpp.setValidator(validator);
        return mvpp;
    }

    @Bean
    @Profile("!test")
    VerificationKeyResolver jwtVerificationResolver(
            @Value("${io.taltenor.auth.serviceUrl}") final String authServiceUrl) {

        // The path is appended to the service URL with no separator check, so the property must
        // not end in a slash or the JWKS path gets a double slash.
        final HttpsJwks httpsJwk = new HttpsJwks(authServiceUrl+"/auth/jwks");
        // For each token, the resolver picks the verification key that matches its header from the
        // key set fetched from that endpoint.
        return new HttpsJwksVerificationKeyResolver(httpsJwk);
    }

    // With the 60-second skew, a token whose expiry passed 30 seconds ago is still accepted, while
    // one that expired 90 seconds ago is rejected.
    @Bean
    public JwtConsumer jwtConsumer(VerificationKeyResolver jwtVerificationResolver) {
        // A token passes only if its issuer is exactly "TalteNor" and its audience includes one
        // of the two listed values. The resolver above picks the verification key.
        return new JwtConsumerBuilder()
                .setAllowedClockSkewInSeconds(60) // allow some leeway in validating time based claims to account for clock skew
                .setJwsAlgorithmConstraints(
                        AlgorithmConstraints.DISALLOW_NONE) // never allow plaintext
                .setEnableRequireIntegrity() // reject anonymous token without any signature or authentication tag
                .setVerificationKeyResolver(jwtVerificationResolver).setExpectedAudience("io.taltenor.management", "io.taltenor.apps")
                .setExpectedIssuer("TalteNor")
                .build();
    }

    // The domain is resolved once while the context starts and is then held by the resource
    // resolver for the life of the context.
    @Bean
    @Profile("!test")
    public Domain domain(final AuthEntityResolver authEntityResolver) {
        // Startup fails if the auth service returns no io.taltenor.management domain. The
        // resource resolver below depends on this default domain.
        return authEntityResolver.getDomain("io.taltenor.management")
                .orElseThrow(() -> new IllegalStateException("Failed to load default Domain, io.taltenor.management, from the Auth Service."));
    }

    // Both TTLs are plain ints in seconds and are passed in this order, path first, then resource
    // action; swapping them would still compile. A value of 600 would cache for ten minutes.
    @Bean
    @Profile("!test")
    public StandardResourceResolver resourceResolver(final AuthClientV2 authClient,
                                                     final Domain defaultDomain,
                                                     final @Value("${io.taltenor.auth.pathCacheTtlSeconds:21600}") int pathCacheTtlSeconds, // 6 hours default
                                                     final @Value("${io.taltenor.auth.resourceActionCacheTtlSeconds:21600}") int resourceActionCacheTtlSeconds) // 6 hours default
    {
        return new StandardResourceResolver(authClient, defaultDomain, pathCacheTtlSeconds, resourceActionCacheTtlSeconds);
    }

    @Bean
    @Profile("!test")
    AuthClientV2 authClientV2(final RestServiceClient restServiceClient,
                              final InterServiceTokenProvider tokenProvider,
                              final @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        // The client calls the auth service at the same base URL as the JWKS lookup,
        // authenticating with tokens from the inter-service provider.
        return new AuthClientV2(restServiceClient, tokenProvider, authServiceUrl);
    }

    @Bean
    @Profile("!test")
    public Auth0JwtValidator auth0JwtValidator(final @Value("${io.taltenor.auth.provider.auth0.issuer}") String issuer,
                                               final @Value("${io.taltenor.auth.provider.auth0.audience}") String audience) {
        // Checks tokens against the configured external issuer and audience; the inter-service
        // token provider below takes it as a dependency.
        return new Auth0JwtValidator(issuer, audience, true);
    }

    @Bean
    @Profile("!test")
    public InterServiceTokenProvider interServiceTokenProvider(TaskScheduler taskScheduler,
                                                               final @Value("${io.taltenor.customer.provider.auth0.clientId}") String clientId,
                                                               final @Value("${io.taltenor.customer.provider.auth0.clientSecret}") String clientSecret,
                                                               final Auth0JwtValidator auth0JwtValidator,
                                                               final RestServiceClient restServiceClient,
                                                               final @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        // Client id and secret are wrapped in suppliers that return the fixed property values; the
        // provider is also given the shared TaskScheduler and the auth service URL.
        return new InterServiceTokenProvider(taskScheduler, () -> clientId, () -> clientSecret,
                restServiceClient, auth0JwtValidator, authServiceUrl);
    }

    @Bean
    public TokenProvider tokenProvider(final InterServiceTokenProvider interServiceTokenProvider) {
        // Adapts the inter-service provider to this service's TokenProvider interface, so callers
        // that need a token depend on that interface.
        return TokenProvider.tokenProviderAdapter(interServiceTokenProvider);
    }

    @Bean
    @Profile("!test")
    public Supplier<UUID> serviceIdentityIdProvider(final InterServiceTokenProvider tokenProvider) {
        // The supplier is a method reference, so each get() asks the provider for the local
        // service identity at call time rather than returning a value captured at startup.
        return tokenProvider::getLocalServiceIdentity;
    }

    @Bean
    public WhereClauseHandlerMethodArgumentResolver whereClauseHandlerMethodArgumentResolver(
            final StandardResourceResolver resourceResolver,
            final WhereClauseHandlerMethodArgumentResolver.ResourceWhereClauseResolver resourceWhereClauseResolver)
    {
        // Combines the resource resolver with the injected ResourceWhereClauseResolver, so
        // controller method arguments can receive authorization where clauses.
        return new WhereClauseHandlerMethodArgumentResolver(resourceResolver, resourceWhereClauseResolver);
    }
}

// Replacement of the maker's auth library: who is calling and what they may do, for the current
// request. The imported bean registers itself as an MVC interceptor that verifies the request's
// bearer token with the application's JwtConsumer (401 through InvalidTokenControllerAdvice when
// missing or invalid) and fills the context from its claims: "sub" = identity id, "authorizations" =
// the AuthorizationSet claim.
package io.taltenor.auth.clientv2;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice.InvalidTokenException;
import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class AuthorizationContext implements WebMvcConfigurer, HandlerInterceptor {

    public static final String AUTHORIZATIONS_CLAIM = "authorizations";

    private static final ThreadLocal<AuthorizationContext> CURRENT = new ThreadLocal<>();
    private static final ObjectMapper CLAIM_READER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final JwtConsumer jwtConsumer;
    private final UUID identityId;
    private final AuthorizationSet authorizationSet;

    /** The bean: checks the tokens of incoming requests. */
    @Autowired
    public AuthorizationContext(JwtConsumer jwtConsumer) {
        this(jwtConsumer, null, null);
    }

    private AuthorizationContext(JwtConsumer jwtConsumer, UUID identityId, AuthorizationSet authorizationSet) {
        this.jwtConsumer = jwtConsumer;
        this.identityId = identityId;
        this.authorizationSet = authorizationSet;
    }

    /** The context of the request being handled on this thread, or null outside a request. */
    public static AuthorizationContext getContext() {
        return CURRENT.get();
    }

    public UUID getIdentityId() {
        return identityId;
    }

    public AuthorizationSet getAuthorizationSet() {
        return authorizationSet;
    }

    public boolean isAuthorized(String domainCode, String resourceTypeCode, String actionCode, ResourceIdPath path) {
        return authorizationSet.isAuthorized(domainCode, resourceTypeCode, actionCode, path);
    }

    public boolean isAuthorized(ResourceAction action, ResourceIdPath path) {
        return authorizationSet.isAuthorized(action, path);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this)
                .excludePathPatterns("/actuator/**", "/error", "/v3/api-docs/**", "/swagger-ui/**", "/swagger-ui.html");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        CURRENT.remove();
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new InvalidTokenException("Missing bearer token");
        }
        try {
            JwtClaims claims = jwtConsumer.processToClaims(header.substring(7).trim());
            Object authorizations = claims.getClaimValue(AUTHORIZATIONS_CLAIM);
            AuthorizationSet.Claim claim = authorizations == null ? null
                    : CLAIM_READER.convertValue(authorizations, AuthorizationSet.Claim.class);
            CURRENT.set(new AuthorizationContext(null, UUID.fromString(claims.getSubject()), new AuthorizationSet(claim)));
            return true;
        } catch (InvalidJwtException | MalformedClaimException | RuntimeException e) {
            throw new InvalidTokenException(e.getMessage());
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        CURRENT.remove();
    }
}

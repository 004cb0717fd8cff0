/*
 * Runs without a Spring Boot application: @BeforeAll starts StandIn on a free port and wires the
 * auth client, resource resolver, AuthorizationContext and a validator by hand. Customers exist
 * only in the static map, which the resolver reads for Customer ids. Each test grants roles
 * through AuthorizationClient, then signIn puts a caller's token through
 * AuthorizationContext.preHandle, and only after that are the checks made. @AfterEach ends every
 * request with afterCompletion, so an identity signed in by one test is closed before the next
 * test starts. The checks ask EntitlementAuthorization directly or validate a controller method's
 * parameters.
 */
package io.taltenor.customer.domain.customer;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.config.AuthorizationConfig;
import io.taltenor.customer.controller.CustomerOperationsController;
import io.taltenor.customer.domain.entitlement.EntitlementAuthorization;
import io.taltenor.customer.external.authorization.AuthorizationClient;
import io.taltenor.standin.StandIn;

import jakarta.validation.ConstraintViolation;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.method.HandlerMethod;

/**
 * Grants made through AuthorizationClient at the auth stand-in, read back from the caller's token by
 * AuthorizationContext, decide EntitlementAuthorization and the auth constraints on the controller's
 * parameters: a grant on the customer, or on its parent customer, lets the caller through; none refuses.
 */
class CustomerAuthorizationTest {

    /**
     * Static because the resolver built in the static wire() reads it. It is shared by all tests,
     * whose random ids keep their entries apart.
     */
    private static final Map<UUID, Customer> customers = new ConcurrentHashMap<>();
    private static AuthClientV2 authClient;
    private static AuthorizationClient authorizationClient;
    private static StandardResourceResolver resourceResolver;
    private static AuthorizationContext authorizationContext;
    private static LocalValidatorFactoryBean validator;

    /**
     * Objenesis makes the instance without running a constructor, so its fields stay unset; it is
     * only the target of parameter validation and none of its methods run.
     */
    private final CustomerOperationsController controller = new ObjenesisStd().newInstance(CustomerOperationsController.class);

    @BeforeAll
    static void wire() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually bound is read back to
        // build the base URL.
        String authUrl = "http://127.0.0.1:" + StandIn.start(0).getAddress().getPort() + "/auth";
        AuthorizationConfig config = new AuthorizationConfig();
        RestServiceClient rest = new RestServiceClient(new RestTemplateBuilder());
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // The scheduler is initialized before it is handed to the inter-service token provider.
        scheduler.initialize();
        authClient = new AuthClientV2(rest, config.interServiceTokenProvider(scheduler, "customer-service", "standin-secret",
                config.auth0JwtValidator(authUrl + "/", "io.taltenor.services"), rest, authUrl), authUrl);
        authorizationClient = new AuthorizationClient(Optional.of(authClient));
        // The resolver finds Customer ids in the map; an unknown id gives an empty Optional. 60
        // and 60 are passed as they stand.
        resourceResolver = config.resourceResolver(authClient, config.domain(authClient), 60, 60)
                .setOptTypeResolution(Customer.class, id -> Optional.ofNullable(customers.get(id)));
        // Tokens are checked against the keys published at authUrl + "/auth/jwks".
        authorizationContext = new AuthorizationContext(
                config.jwtConsumer(new HttpsJwksVerificationKeyResolver(new HttpsJwks(authUrl + "/auth/jwks"))));
        // A minimal Spring context, so that LocalValidatorFactoryBean is created by Spring with
        // the StandardResourceResolver bean registered beside it.
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.registerBean(StandardResourceResolver.class, () -> resourceResolver);
        spring.registerBean(LocalValidatorFactoryBean.class);
        spring.refresh();
        validator = spring.getBean(LocalValidatorFactoryBean.class);
    }

    @AfterEach
    void endRequest() {
        authorizationContext.afterCompletion(new MockHttpServletRequest(), new MockHttpServletResponse(), null, null);
    }

    @Test
    void entitlementUpdateNeedsGrantOnCustomerOrItsParent() throws Exception {
        Customer parent = customer(null);
        Customer child = customer(parent.getId());
        Customer other = customer(null);
        UUID caller = UUID.randomUUID();
        // The caller gets the customer-admin role on parent only: child passes through its parent
        // and other is refused.
        authorizationClient.grantStandardRoleAndAuthStandardRoleOverIt(authorizationClient.getCustomerAdmin(parent.getId()), caller);
        signIn(caller);

        EntitlementAuthorization entitlementAuthorization = new EntitlementAuthorization(resourceResolver);
        assertThat(entitlementAuthorization.isUpdateAuthorized(parent)).isTrue();
        assertThat(entitlementAuthorization.isUpdateAuthorized(child)).isTrue();
        assertThat(entitlementAuthorization.isUpdateAuthorized(other)).isFalse();
    }

    @Test
    void controllerAuthAnnotationsCheckTheCallersGrants() throws Exception {
        Customer customer = customer(null);
        Customer other = customer(null);
        UUID admin = UUID.randomUUID();
        UUID reader = UUID.randomUUID();
        authorizationClient.grantStandardRoleAndAuthStandardRoleOverIt(authorizationClient.getCustomerAdmin(customer.getId()), admin);
        authorizationClient.grantStandardRoleAndAuthStandardRoleOverIt(authorizationClient.getCustomerReadOnly(customer.getId()), reader);

        signIn(admin);
        assertThat(violations("suspend", customer.getId())).isEmpty();
        assertThat(violations("onboardCustomer", customer.getId())).isEmpty();
        assertThat(violations("getUsageReport", customer.getId())).isEmpty();
        // The single violation's text names the missing action, "update-suspend".
        assertThat(violations("suspend", other.getId())).singleElement().asString().contains("update-suspend");
        assertThat(violations("onboardCustomer", other.getId())).hasSize(1);
        // A customer id that is not in the map is also refused, with one violation.
        assertThat(violations("suspend", UUID.randomUUID())).hasSize(1);

        // The read-only role passes getUsageReport but not suspend or onboardCustomer.
        signIn(reader);
        assertThat(violations("getUsageReport", customer.getId())).isEmpty();
        assertThat(violations("suspend", customer.getId())).hasSize(1);
        assertThat(violations("onboardCustomer", customer.getId())).hasSize(1);
    }

    private static Customer customer(UUID parentCustomerId) {
        Instant now = Instant.now();
        // A random id and a random fourth UUID, with the other arguments as given; the customer is
        // registered in the map so the resolver can find it.
        Customer customer = new Customer(UUID.randomUUID(), "c", null, UUID.randomUUID(), now, now, null, null);
        customer.setParentCustomerId(parentCustomerId);
        customers.put(customer.getId(), customer);
        return customer;
    }

    /** A request of that identity: its token from the auth service, checked and read by AuthorizationContext. */
    private static void signIn(UUID identityId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A token issued by the auth service for that identity, sent as a Bearer header.
        request.addHeader("Authorization", "Bearer " + authClient.getMasqueradeToken(identityId, "io.taltenor.management"));
        // preHandle needs some handler method, and toString of a plain Object serves. The
        // assertion then confirms the context now holds this identity.
        authorizationContext.preHandle(request, new MockHttpServletResponse(),
                new HandlerMethod(new Object(), Object.class.getMethod("toString")));
        assertThat(AuthorizationContext.getContext().getIdentityId()).isEqualTo(identityId);
    }

    /** Method-validation of the controller parameters, the customer id first and nothing else given. */
    private Set<ConstraintViolation<CustomerOperationsController>> violations(String methodName, UUID customerId) {
        // Takes the first public method with that name; with overloads, which one comes first is
        // not defined by getMethods.
        Method method = java.util.Arrays.stream(CustomerOperationsController.class.getMethods())
                .filter(m -> m.getName().equals(methodName)).findFirst().orElseThrow();
        // Every argument except the customer id is null.
        Object[] args = new Object[method.getParameterCount()];
        args[0] = customerId;
        return validator.forExecutables().validateParameters(controller, method, args);
    }
}

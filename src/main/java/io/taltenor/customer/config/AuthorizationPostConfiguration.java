/*
 * In one startup step after its fields are injected, teaches shared components about this
 * service's entities. It adds a ResourceIdPath deserializer to the application's ObjectMapper and
 * registers, for five domain types, the service method that loads an instance by id into the
 * StandardResourceResolver. Being !test, it runs only where the resolver bean from
 * AuthorizationConfig exists.
 */
package io.taltenor.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.execution.Execution;
import io.taltenor.customer.domain.execution.ExecutionService;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * setup the StandardResourceResolver to resolve resource Ids to corresponding Java class instances.
 */
@Configuration
@Profile("!test")
public class AuthorizationPostConfiguration {

    @Autowired
    private StandardResourceResolver standardResourceResolver;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private CustomerResourceAssignmentService assignmentService;

    @Autowired
    private SignupService signupService;

    @Autowired
    private ExecutionService executionService;

    @Autowired
    private CustomerProfileService customerProfileService;

    @Autowired
    private AuthEntityResolver authEntityResolver;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Runs once after field injection, so the ObjectMapper and resolver are already built; JSON
     * read through this mapper only understands ResourceIdPath from this point on.
     */
    @PostConstruct
    public void setupResourceResolverAndResourcePathDeserializer() {
        // register a deserializer that turns a path string into a ResourceIdPath.
        objectMapper.registerModules(
                new SimpleModule().addDeserializer(ResourceIdPath.class, new ResourceIdPathConverter.ResourceIdPathJsonDeserialize()));
        // construct the converter with the entity resolver; the instance itself is not kept
        new ResourceIdPathConverter(authEntityResolver);
        // register entity resolution functions for the StandardResourceResolver
        standardResourceResolver.setOptTypeResolution(Customer.class, customerService::get)
                .setOptTypeResolution(CustomerResourceAssignment.class, assignmentService::get)
                .setOptTypeResolution(Signup.class, signupService::get)
                .setTypeResolution(Execution.class, executionService::getById)
                .setTypeResolution(CustomerProfile.class, customerProfileService::getById);
    }
}

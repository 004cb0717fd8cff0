/*
 * Parameter constraint that passes only when the caller may remove a customer, checked by its
 * nested Spring component validator. The validator loads the customer and asks
 * EntitlementAuthorization which customer's path governs it. It builds a path of the Customer
 * resource type to that id and asks the current AuthorizationContext for the delete action. Every
 * failing case, including a null or unknown id, ends in one violation whose message names the
 * action, the CustomerResourceAssignment resource and the path id or value tried.
 */
package io.taltenor.customer.domain.customer;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.entitlement.EntitlementAuthorization;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Validates that the caller may remove the customer with this id: the
 * {@code delete-customer-resource-type} action on {@code customer-resource-assignment} over the path
 * of its parent customer (its own path when it has no parent).
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = CustomerAuthDelete.Validator.class)
public @interface CustomerAuthDelete {

    /**
     * The placeholders are filled by rejection through message parameters, not by annotation
     * attributes, which this annotation does not declare.
     */
    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<CustomerAuthDelete, UUID> {

        static final String ACTION = "delete-customer-resource-type";

        private final CustomerService customerService;
        private final EntitlementAuthorization entitlementAuthorization;
        private final ResourceResolver resourceResolver;

        /**
         * ResourceResolver arrives as a lazy proxy, so the real bean is looked up only on the
         * first validation.
         */
        public Validator(CustomerService customerService, EntitlementAuthorization entitlementAuthorization,
                         @Lazy ResourceResolver resourceResolver) {
            this.customerService = customerService;
            this.entitlementAuthorization = entitlementAuthorization;
            this.resourceResolver = resourceResolver;
        }

        @Override
        public boolean isValid(UUID customerId, ConstraintValidatorContext validatorContext) {
            if (customerId == null) {
                return rejection(validatorContext, "-null-");
            }
            // get is used rather than getById, so an unknown id becomes a violation naming that id
            // instead of a ResourceNotFoundException.
            Customer customer = customerService.get(customerId).orElse(null);
            if (customer == null) {
                return rejection(validatorContext, customerId.toString());
            }
            // a grant on the parent covers its children, as for entitlement updates
            UUID pathCustomerId = entitlementAuthorization.authorizationPathCustomerId(customer);
            ResourceIdPath path = ResourceIdPath.to(resourceResolver.getResourceType(Customer.class), pathCustomerId).build();
            // A missing context counts as unauthorized, as does a refusal; both fall through to
            // the rejection below.
            AuthorizationContext context = AuthorizationContext.getContext();
            if (context != null && context.isAuthorized("io.taltenor.management", "customer-resource-assignment", ACTION, path)) {
                return true;
            }
            return rejection(validatorContext, pathCustomerId.toString());
        }

        /**
         * Replaces the default violation with one built from the same default template, so exactly
         * one message is reported. For example, a refused delete under parent P reads: Client
         * lacks authorization for the 'delete-customer-resource-type' action on the
         * 'CustomerResourceAssignment' resource over the P resource path. It always returns false,
         * so callers can return its result directly.
         */
        private boolean rejection(ConstraintValidatorContext validatorContext, String pathDesc) {
            HibernateConstraintValidatorContext hibernateContext = validatorContext.unwrap(HibernateConstraintValidatorContext.class);
            hibernateContext.disableDefaultConstraintViolation();
            hibernateContext.addMessageParameter("action", ACTION)
                    .addMessageParameter("resourceDesc", CustomerResourceAssignment.class.getSimpleName())
                    .addMessageParameter("pathDesc", pathDesc)
                    .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                    .addConstraintViolation();
            return false;
        }
    }
}

/*
 * Bean Validation constraint for a customer id parameter that passes only when the current
 * management caller may update that customer's entitlement. The nested Validator loads the
 * customer through CustomerService and asks EntitlementAuthorization for the decision. On any
 * rejection it replaces the default violation with one whose message names the action, the
 * resource type and the customer id whose path was checked. A null id, an unknown id and a denied
 * grant all fail, each with a different path description.
 */
package io.taltenor.customer.domain.entitlement;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.stereotype.Component;

/**
 * Validates that the caller is authorized to update the entitlement (network count) of the target
 * customer — i.e. the management caller has the {@code update-entitlement} grant over the
 * customer's resource path.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = EntitlementAuthUpdate.Validator.class)
public @interface EntitlementAuthUpdate {

    /**
     * The three placeholders are filled in by rejection through Hibernate message parameters, so
     * an overriding message at a use site may use the same names.
     */
    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<EntitlementAuthUpdate, UUID> {

        private final CustomerService customerService;
        private final EntitlementAuthorization entitlementAuthorization;

        public Validator(CustomerService customerService, EntitlementAuthorization entitlementAuthorization) {
            this.customerService = customerService;
            this.entitlementAuthorization = entitlementAuthorization;
        }

        @Override
        public boolean isValid(UUID customerId, ConstraintValidatorContext validatorContext) {
            // Unlike the usual Bean Validation convention of letting null pass, a null id is
            // rejected here, and the message shows "-null-" as the path.
            if (customerId == null) {
                return rejection(validatorContext, "-null-");
            }

            // An unknown customer is rejected rather than left to fail later, and the message
            // shows the requested id.
            Customer customer = customerService.get(customerId).orElse(null);
            if (customer == null) {
                return rejection(validatorContext, customerId.toString());
            }

            if (entitlementAuthorization.isUpdateAuthorized(customer)) {
                return true;
            } else {
                // The message names the id that was actually checked, so for a child customer it
                // shows the parent's id rather than the one passed in.
                return rejection(validatorContext,
                        Objects.toString(entitlementAuthorization.authorizationPathCustomerId(customer)));
            }
        }

        /**
         * Always returns false so each caller can return its result directly.
         */
        private boolean rejection(ConstraintValidatorContext validatorContext, String pathDesc) {
            // Unwrapping requires Hibernate Validator as the provider, and Bean Validation throws
            // a ValidationException from unwrap if the context cannot be unwrapped.
            HibernateConstraintValidatorContext hibernateContext = validatorContext.unwrap(HibernateConstraintValidatorContext.class);
            hibernateContext.disableDefaultConstraintViolation();
            hibernateContext.addMessageParameter("action", EntitlementAuthorization.ACTION)
                    .addMessageParameter("resourceDesc", CustomerResourceAssignment.class.getSimpleName())
                    .addMessageParameter("pathDesc", pathDesc)
                    .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                    .addConstraintViolation();
            return false;
        }
    }
}

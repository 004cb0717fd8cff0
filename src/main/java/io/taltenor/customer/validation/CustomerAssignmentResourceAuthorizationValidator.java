/*
 * Class-level constraint that, for assignments whose resource is a Customer, requires that
 * customer to exist and the current caller to be allowed to read it. Existence is checked through
 * CustomerService first. The permission check then builds a resource path for that customer and
 * asks the AuthorizationContext whether "read" on "customer" is granted. Either failure produces
 * the same single violation on the resourceId property, so the result does not reveal whether the
 * customer was missing or only unreadable.
 */
package io.taltenor.customer.validation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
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
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Constraint(validatedBy = CustomerAssignmentResourceAuthorizationValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomerAssignmentResourceAuthorizationValidator {

    String message() default "{validation.assignment-bad-resource}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<CustomerAssignmentResourceAuthorizationValidator, CreateCustomerResourceAssignment> {

        private final CustomerService customerService;
        private final ResourceResolver resourceResolver;
        /**
         * Stored by initialize so the annotation's message, including any override where it is
         * applied, is used when the violation is built.
         */
        private CustomerAssignmentResourceAuthorizationValidator constraintAnnotation;

        public Validator(CustomerService customerService, @Lazy ResourceResolver resourceResolver) {
            this.customerService = customerService;
            this.resourceResolver = resourceResolver;
        }

        @Override
        public void initialize(CustomerAssignmentResourceAuthorizationValidator constraintAnnotation) {
            this.constraintAnnotation = constraintAnnotation;
        }

        @Override
        public boolean isValid(CreateCustomerResourceAssignment assignment, ConstraintValidatorContext validatorContext) {
            // only check this if we're actually going to assign a Customer
            if (assignment.getResourceType() != ResourceType.Customer) {
                return true;
            }

            // Loads the customer named by resourceId; an empty Optional means no such customer.
            var referencedCustomer = customerService.get(assignment.getResourceId());
            // The || short-circuits, so the authorization lookup runs only for customers that
            // exist.
            if (referencedCustomer.isEmpty() || !isAuthorizedToReadCustomer(assignment.getResourceId())) {
                validatorContext.disableDefaultConstraintViolation();
                validatorContext.buildConstraintViolationWithTemplate(constraintAnnotation.message())
                        .addPropertyNode(CustomerResourceAssignment.Fields.resourceId.name())
                        .addConstraintViolation();
                return false;
            }

            return true;
        }

        private boolean isAuthorizedToReadCustomer(UUID id) {
            // The resolver supplies the resource type registered for the Customer class, and the
            // customer id completes the path to that one customer.
            ResourceIdPath path = ResourceIdPath.to(resourceResolver.getResourceType(Customer.class), id).build();
            // Takes the authorization context current at call time, so the answer reflects whoever
            // triggered the validation.
            return AuthorizationContext.getContext().isAuthorized("io.taltenor.management", "customer", "read", path);
        }
    }
}

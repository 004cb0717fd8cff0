/*
 * Parameter constraint that accepts a customer id only when no customer is assigned beneath it, so
 * the customer is a leaf of the hierarchy. It queries CustomerResourceAssignmentService for
 * Customer-type assignments whose customerId is the given id, and any result fails with the
 * annotation's message.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;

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

import org.springframework.stereotype.Component;

@Target(ElementType.PARAMETER)
@Constraint(validatedBy = CustomerLeafCustomerValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomerLeafCustomerValidator {

    String message() default "{validation.not-leaf-customer}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<CustomerLeafCustomerValidator, UUID> {

        private final CustomerResourceAssignmentService customerResourceAssignmentService;
        /**
         * Captured in initialize so the violation can use the configured message.
         */
        private CustomerLeafCustomerValidator constraintAnnotation;

        public Validator(CustomerResourceAssignmentService customerResourceAssignmentService) {
            this.customerResourceAssignmentService = customerResourceAssignmentService;
        }

        @Override
        public void initialize(CustomerLeafCustomerValidator constraintAnnotation) {
            this.constraintAnnotation = constraintAnnotation;
        }

        @Override
        public boolean isValid(UUID customerId, ConstraintValidatorContext validatorContext) {
            // find all CRAs where customerId = specified AND resourceType = Customer
            var assignments = customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                    .customerId(customerId)
                    .resourceType(ResourceType.Customer)
                    .build());

            if (assignments.isEmpty()) {
                return true;
            } else {
                // No property node is added, so the violation is reported on the validated
                // parameter itself.
                validatorContext.disableDefaultConstraintViolation();
                validatorContext.buildConstraintViolationWithTemplate(constraintAnnotation.message())
                        .addConstraintViolation();
                return false;
            }
        }
    }
}

/*
 * Class-level constraint that rejects a customer-to-customer assignment when it would create a
 * cycle in the customer hierarchy. The validator walks upward from the target customer. At each
 * step it looks up the assignment in which the current ancestor is itself the assigned Customer
 * resource, and it fails if it reaches the resource being assigned. The walk stops at a customer
 * with no such assignment or after MAX_DEPTH lookups. Running out of depth is also reported as a
 * violation, and every failure attaches the annotation's message to the resourceId property.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.domain.assignment.CreateCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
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

@Target(ElementType.TYPE)
@Constraint(validatedBy = CustomerAssignmentLoopValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomerAssignmentLoopValidator {

    String message() default "{validation.assignment-loop-detected}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<CustomerAssignmentLoopValidator, CreateCustomerResourceAssignment> {

        private final CustomerResourceAssignmentService customerResourceAssignmentService;
        /**
         * Set by initialize so isValid can use the annotation's message, which may be overridden
         * where the constraint is applied, when it builds the violation.
         */
        private CustomerAssignmentLoopValidator constraintAnnotation;

        /**
         * Upper bound on steps up the hierarchy, so the walk ends even if stored assignments
         * already form a cycle that never passes through the resource being assigned.
         */
        private static final int MAX_DEPTH = 1000;

        public Validator(CustomerResourceAssignmentService customerResourceAssignmentService) {
            this.customerResourceAssignmentService = customerResourceAssignmentService;
        }

        @Override
        public void initialize(CustomerAssignmentLoopValidator constraintAnnotation) {
            this.constraintAnnotation = constraintAnnotation;
        }

        @Override
        public boolean isValid(CreateCustomerResourceAssignment assignment, ConstraintValidatorContext validatorContext) {
            // Only need to validate this if the resource being assigned is a customer
            if (assignment.getResourceType() != ResourceType.Customer) {
                return true;
            }

            int currentDepth = 0;
            UUID parent = assignment.getCustomerId();
            // The post-increment runs before the null test, so whichever condition stops the loop,
            // currentDepth ends one higher than the number of iterations run; with MAX_DEPTH 1000
            // the body runs at most 1000 times and the counter then reads 1001.
            while (currentDepth++ < MAX_DEPTH && parent != null) {
                // Example: customerId A and resourceId C, where A sits under B and B sits under C;
                // the walk visits A, then B, then C, and C matches, because C would become both an
                // ancestor and a descendant of A.
                if (parent.equals(assignment.getResourceId())) { // Assigning a resource to any of its ancestors is a bad idea
                    // Suppresses the default class-level violation so that the only error reported
                    // is the one attached to resourceId.
                    validatorContext.disableDefaultConstraintViolation();
                    validatorContext.buildConstraintViolationWithTemplate(constraintAnnotation.message())
                            .addPropertyNode(CustomerResourceAssignment.Fields.resourceId.name())
                            .addConstraintViolation();
                    return false;
                } else { // Move up one generation
                    // Finds assignments where the current ancestor is the assigned Customer
                    // resource; the customerId of such an assignment is the next customer up.
                    var assignments = customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                            .resourceId(parent)
                            .resourceType(ResourceType.Customer)
                            .build());
                    // An empty result marks the current ancestor as a root and ends the loop; if
                    // several assignments come back, only the first one's parent is followed.
                    parent = (assignments.isEmpty()) ? null : assignments.getFirst().getCustomerId();
                }
            }

            // Checked after the walk, so a chain too long to finish within MAX_DEPTH lookups is
            // rejected with the same message as a detected loop.
            if (currentDepth >= MAX_DEPTH) {
                validatorContext.disableDefaultConstraintViolation();
                validatorContext.buildConstraintViolationWithTemplate(constraintAnnotation.message())
                        .addPropertyNode(CustomerResourceAssignment.Fields.resourceId.name())
                        .addConstraintViolation();
                return false;
            }

            return true;
        }
    }
}

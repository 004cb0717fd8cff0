/*
 * Guards a customer update that changes the parent customer. The customer being updated is taken
 * from the request's "id" path variable and must have at least one billing account assignment. The
 * caller must be allowed to update customer resource assignments on that customer, and also on the
 * new parent when one is set. Checks run in that order and stop at the first failure, which is
 * reported on parentCustomerId.
 */
package io.taltenor.customer.validation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.UpdateCustomer;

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

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = UpdateParentCustomerValidator.Validator.class)
public @interface UpdateParentCustomerValidator {
    String message() default "{validation.customer.update-parent}";
    /**
     * Used when the customer has no billing account assignment; message covers both authorization
     * failures.
     */
    String noBillingMessage() default "{validation.customer.update-parent.no-billing}";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<UpdateParentCustomerValidator, UpdateCustomer> {
        /**
         * Property node that every violation from this validator attaches to.
         */
        private static final String PARENT_CUSTOMER_ID = "parentCustomerId";
        private final CustomerService customerService;
        private final ResourceResolver resourceResolver;
        private final CustomerResourceAssignmentService customerResourceAssignmentService;
        private UpdateParentCustomerValidator constraintAnnotation;


        public Validator(
            final CustomerService customerServiceArg,
            final CustomerResourceAssignmentService customerResourceAssignmentServiceArg,
            @Lazy final ResourceResolver resourceResolverArg
        ) {
            this.customerService = customerServiceArg;
            this.customerResourceAssignmentService = customerResourceAssignmentServiceArg;
            this.resourceResolver = resourceResolverArg;
        }

        @Override
        public void initialize(final UpdateParentCustomerValidator constraintAnnotationArg) {
            this.constraintAnnotation = constraintAnnotationArg;
        }

        @Override
        public boolean isValid(final UpdateCustomer update, final ConstraintValidatorContext validatorContext) {
            // A null wrapper means the update does not touch the parent, so nothing is checked; a
            // wrapper holding null means the parent is being cleared.
            if (update.getParentCustomerId() == null) {
                return true;
            }
            // The customer comes from the request path, not from the update body; a missing id or
            // an unknown customer passes here.
            final Customer referencedCustomer =
                ValidationUtil.getRequestResourceId().flatMap(customerService::get).orElse(null);
            if (referencedCustomer == null) {
                return true;
            }

            // The billing check runs before any authorization check, so a customer without a
            // billing account gets the no-billing message even when the caller lacks permission.
            if (customerResourceAssignmentService.find(FindCustomerResourceAssignment.by()
                .customerId(referencedCustomer.getId())
                .resourceType(ResourceType.BillingAccount)
                .build()).isEmpty()) {
                validatorContext.disableDefaultConstraintViolation();
                validatorContext
                    .buildConstraintViolationWithTemplate(constraintAnnotation.noBillingMessage())
                    .addPropertyNode(PARENT_CUSTOMER_ID)
                    .addConstraintViolation();
                return false;
            }
            // Needed for every parent change, whatever the new parent is.
            if (!isAuthorizedToUpdateCustomerCRA(referencedCustomer.getId())) {
                validatorContext.disableDefaultConstraintViolation();
                validatorContext
                    .buildConstraintViolationWithTemplate(constraintAnnotation.message())
                    .addPropertyNode(PARENT_CUSTOMER_ID)
                    .addConstraintViolation();
                return false;
            }

            final UUID targetParentCustomerId = update.getParentCustomerId().get();
            // Clearing a parent that is already absent needs nothing more. Clearing an existing
            // parent falls through to the final return and passes after only the check above.
            if (targetParentCustomerId == null && referencedCustomer.getParentCustomerId() == null) {
                // removing same null parent
                return true;
            }
            // Setting a parent also needs the permission on the new parent: moving customer A
            // under B requires it on both A and B.
            if (targetParentCustomerId != null && !isAuthorizedToUpdateCustomerCRA(targetParentCustomerId)) {
                validatorContext.disableDefaultConstraintViolation();
                validatorContext
                    .buildConstraintViolationWithTemplate(constraintAnnotation.message())
                    .addPropertyNode(PARENT_CUSTOMER_ID)
                    .addConstraintViolation();
                return false;
            }
            return true;
        }

        /**
         * Builds a path to the customer by resource type and id, then asks the current
         * authorization context about the named action in the management domain.
         */
        private boolean isAuthorizedToUpdateCustomerCRA(final UUID id) {
            final ResourceIdPath path = ResourceIdPath .to(
                resourceResolver.getResourceType(Customer.class), id
            ).build();
            return AuthorizationContext.getContext().isAuthorized(
                "io.taltenor.management",
                "customer-resource-assignment", "update-customer-resource-type", path
            );
        }
    }
}

/*
 * Parameter constraint that accepts a customer id unless it names an existing customer whose
 * parent customer is unset. The validator looks the id up through CustomerService and tests
 * getParentCustomerId on the result.
 */
package io.taltenor.customer.validation;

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

import org.springframework.stereotype.Component;

@Target(ElementType.PARAMETER)
@Constraint(validatedBy = CustomerChildCustomerValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomerChildCustomerValidator {

    String message() default "{validation.no-parent-customer}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<CustomerChildCustomerValidator, UUID> {

        private final CustomerService customerService;

        public Validator(CustomerService customerService) {
            this.customerService = customerService;
        }

        @Override
        public boolean isValid(UUID customerId, ConstraintValidatorContext validatorContext) {
            // An id that finds no customer passes through orElse(true). A found customer passes
            // only when its parentCustomerId is non-null, so a top-level customer with a null
            // parent fails with the default message.
            return customerService.get(customerId)
                    .map(customer -> customer.getParentCustomerId() != null)
                    .orElse(true);
        }
    }
}

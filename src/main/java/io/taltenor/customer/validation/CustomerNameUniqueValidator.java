/*
 * Field constraint that rejects a customer name when CustomerService already holds a customer with
 * that name. A null name passes, and what counts as the same name is decided by the service's
 * handling of the FindCustomer name filter.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.customer.FindCustomer;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Target(ElementType.FIELD)
@Constraint(validatedBy = CustomerNameUniqueValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomerNameUniqueValidator {

    String message() default "{validation.customerName.alreadyExists}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<CustomerNameUniqueValidator, String> {

        private final CustomerService customerService;

        public Validator(CustomerService customerService) {
            this.customerService = customerService;
        }

        @Override
        public boolean isValid(String name, ConstraintValidatorContext validatorContext) {
            if (name == null) {
                return true;
            }

            // No customer id is excluded from the search, so validating a customer that keeps its
            // own current name would also find a match.
            Set<Customer> customers = customerService.find(FindCustomer.by()
                    .name(name)
                    .build());

            // Failure uses the default violation, so the annotation's message is reported on the
            // annotated field.
            return customers.isEmpty();
        }
    }
}

package io.taltenor.customer.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A network count is -1 (unlimited) or a positive number. Null passes, so a separate constraint is
 * needed to make the field required.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Constraint(validatedBy = ValidNetworkCount.Validator.class)
public @interface ValidNetworkCount {
    String message() default "must be -1 for unlimited, or a positive number";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValidNetworkCount, Integer> {
        @Override
        public boolean isValid(final Integer count, final ConstraintValidatorContext validatorContext) {
            return count == null || count == -1 || count > 0;
        }
    }
}

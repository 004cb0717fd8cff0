// Replacement of the maker's common library: validates a value by the constraints of another class's field.
package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * The value must pass the constraints declared on property {@code field} of class {@code on}, as if
 * it were that property. Each failure is reported with that constraint's message.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Constraint(validatedBy = ValidAs.Validator.class)
public @interface ValidAs {
    Class<?> on();

    String field();

    String message() default "is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValidAs, Object> {
        private Class<?> on;
        private String field;

        @Override
        public void initialize(ValidAs annotation) {
            on = annotation.on();
            field = annotation.field();
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public boolean isValid(Object value, ConstraintValidatorContext context) {
            Set<ConstraintViolation<?>> violations = (Set) Holder.VALIDATOR.validateValue(on, field, value);
            if (violations.isEmpty()) {
                return true;
            }
            context.disableDefaultConstraintViolation();
            for (ConstraintViolation<?> violation : violations) {
                // the message is already interpolated; escape it so it is taken literally
                String literal = violation.getMessage().replaceAll("([\\\\{}$])", "\\\\$1");
                context.buildConstraintViolationWithTemplate(literal).addConstraintViolation();
            }
            return false;
        }

        /** The default validator, built on first use (it reads the same ValidationMessages bundle). */
        private static class Holder {
            static final jakarta.validation.Validator VALIDATOR =
                    jakarta.validation.Validation.buildDefaultValidatorFactory().getValidator();
        }
    }
}

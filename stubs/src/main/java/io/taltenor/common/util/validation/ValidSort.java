// Replacement of the maker's common library: restricts the sort properties of a Pageable.
package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Every sort property of the Pageable must be the name of a constant of the given enum. Null and
 * unsorted are valid.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Constraint(validatedBy = ValidSort.Validator.class)
public @interface ValidSort {
    Class<? extends Enum<?>> value();

    String message() default "sorts by a property that is not allowed";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValidSort, Pageable> {
        private Set<String> allowed;

        @Override
        public void initialize(ValidSort annotation) {
            allowed = Arrays.stream(annotation.value().getEnumConstants()).map(Enum::name).collect(Collectors.toSet());
        }

        @Override
        public boolean isValid(Pageable value, ConstraintValidatorContext context) {
            return value == null || value.getSort().stream().map(Sort.Order::getProperty).allMatch(allowed::contains);
        }
    }
}

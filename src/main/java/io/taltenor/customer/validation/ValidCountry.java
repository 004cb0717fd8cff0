/*
 * Field-level constraint that accepts a string only when the country service finds a country for
 * that code; blank values pass. It can be repeated on one field through the CountryList container.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.external.country.CountryService;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Constraint(validatedBy = ValidCountry.Validator.class)
@Repeatable(ValidCountry.CountryList.class)
public @interface ValidCountry {
    String message() default "{validation.country.code}";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    @Setter
    class Validator implements ConstraintValidator<ValidCountry, String> {
        private final CountryService countryService;
        private ValidCountry constraintAnnotation;

        @Autowired
        public Validator(final CountryService countryServiceArg) {
            countryService = countryServiceArg;
        }

        @Override
        public void initialize(final ValidCountry constraintAnnotationArg) {
            this.constraintAnnotation = constraintAnnotationArg;
        }

        @Override
        public boolean isValid(final String code, final ConstraintValidatorContext validatorContext) {
            // Null, empty and whitespace-only codes pass, so pair this with a not-blank constraint
            // when a value is required.
            if (StringUtils.isBlank(code)) {
                return true;
            }
            // The code is passed unchanged, so any case or trimming rules belong to the country
            // service.
            return countryService.getByCode(code).isPresent();
        }
    }

    /**
     * Container annotation Java uses when ValidCountry appears more than once on a field.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface CountryList {
        ValidCountry[] value();
    }
}

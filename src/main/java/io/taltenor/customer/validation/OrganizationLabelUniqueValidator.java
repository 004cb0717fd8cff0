/*
 * Field constraint that rejects an organization label that IdentityClient already resolves to an
 * organization. A null label passes; otherwise the label is looked up once, and any match fails
 * with the default message on the annotated field.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.external.identity.IdentityClient;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Target(ElementType.FIELD)
@Constraint(validatedBy = OrganizationLabelUniqueValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OrganizationLabelUniqueValidator {

    String message() default "{validation.organization-label-alreadyExists}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<OrganizationLabelUniqueValidator, String> {
        private final IdentityClient identityClient;

        public Validator(IdentityClient identityClient) {
            this.identityClient = identityClient;
        }

        @Override
        public boolean isValid(String label, ConstraintValidatorContext validatorContext) {
            if (label == null) {
                return true;
            }

            // A present Optional means the label is taken, so the mapping logs it and yields
            // false, while an empty Optional falls through to orElse(true); no organization is
            // excluded, so one that keeps its own label would also match.
            return identityClient.getOrganizationByLabel(label)
                    .map(o -> {
                        log.debug("The specified organization label '{}' already exists.", label);
                        return false;
                    })
                    .orElse(true);
        }
    }
}

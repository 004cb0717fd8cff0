/*
 * Field constraint on a set of identity provider identifiers. Each entry must equal the connection
 * id of one of the identity provider types that IdentityClient reports. The supported types are
 * fetched once per call, and the entries are checked in turn until the first unknown one.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.external.identity.IdentityClient;
import io.taltenor.customer.external.identity.domain.IdentityProviderType;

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

/**
 * Custom validation to ensure that any identity providers we're adding to organization exist.
 */
@Target(ElementType.FIELD)
@Constraint(validatedBy = OrganizationIdPExistsValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OrganizationIdPExistsValidator {

    String message() default "{validation.organization-idp.notExist}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<OrganizationIdPExistsValidator, Set<String>> {
        private final IdentityClient identityClient;

        public Validator(IdentityClient identityClient) {
            this.identityClient = identityClient;
        }

        @Override
        public boolean isValid(Set<String> identityProviders, ConstraintValidatorContext validatorContext) {
            // A null set passes, leaving null handling to other constraints.
            if (identityProviders == null) { // Check for null
                return true;
            }

            // Fetched before the loop, so an empty set still causes one remote call and then
            // passes.
            Set<IdentityProviderType> supportedTypes = identityClient.findIdentityProviderTypes();

            for (String idp : identityProviders) {
                // If we can't find the supplied IdP in the list, return false
                if (supportedTypes.stream().noneMatch(idpType -> idpType.getAuth0ConnectionId().equals(idp))) {
                    log.debug("The requested identity provider '{}' does not exist.", idp);
                    // Stops at the first unknown entry, so only that entry is logged, and the
                    // default message names no entry.
                    return false;
                }
            }

            return true;
        }
    }
}

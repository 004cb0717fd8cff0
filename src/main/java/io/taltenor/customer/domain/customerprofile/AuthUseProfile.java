/*
 * Checks a profile name given on a field. isValid looks the name up through
 * CustomerProfileService, builds a resource path to a matching profile, and asks the current
 * AuthorizationContext whether the caller may read it. Both refusals go through rejection, which
 * reports one violation built from this annotation's message template and its action, resource and
 * path parameters. The ResourceResolver is injected with @Lazy, so Spring hands over a proxy that
 * resolves the real bean on first use.
 */
package io.taltenor.customer.domain.customerprofile;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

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

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Validates that the named CustomerProfile exists and the caller holds the {@code read} action on
 * it. A null name passes (presence is checked by {@code @NotNull}); an unknown name is refused like a
 * missing grant.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = AuthUseProfile.Validator.class)
public @interface AuthUseProfile {

    /**
     * The placeholders {action}, {resourceDesc} and {pathDesc} are filled by the names rejection
     * passes to addMessageParameter, so the names here and there must match.
     */
    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<AuthUseProfile, String> {

        private final CustomerProfileService customerProfileService;
        private final ResourceResolver resourceResolver;

        public Validator(CustomerProfileService customerProfileService, @Lazy ResourceResolver resourceResolver) {
            this.customerProfileService = customerProfileService;
            this.resourceResolver = resourceResolver;
        }

        @Override
        public boolean isValid(String profileName, ConstraintValidatorContext validatorContext) {
            if (profileName == null) {
                return true;
            }
            // The lookup matches names ignoring case, because FindCustomerProfile lower-cases the
            // wanted names.
            Set<CustomerProfile> profiles = customerProfileService.find(FindCustomerProfile.by().name(profileName).build());
            if (profiles.isEmpty()) {
                // For an unknown name the message's path part is the name itself, since no profile
                // id exists to build a path from.
                return rejection(validatorContext, profileName);
            }
            // The path points at whichever profile the set's iterator yields first.
            ResourceIdPath path = ResourceIdPath.to(resourceResolver.getResourceType(CustomerProfile.class),
                    profiles.iterator().next().getId()).build();
            AuthorizationContext context = AuthorizationContext.getContext();
            // A missing context is refused the same way as a missing grant.
            if (context != null && context.isAuthorized("io.taltenor.management", "customer-profile", "read", path)) {
                return true;
            }
            return rejection(validatorContext, path.toString());
        }

        private boolean rejection(ConstraintValidatorContext validatorContext, String pathDesc) {
            HibernateConstraintValidatorContext hibernateContext = validatorContext.unwrap(HibernateConstraintValidatorContext.class);
            // Without this, the default violation would be reported as well, built without the
            // parameters below.
            hibernateContext.disableDefaultConstraintViolation();
            hibernateContext.addMessageParameter("action", "read")
                    .addMessageParameter("resourceDesc", CustomerProfile.class.getSimpleName())
                    .addMessageParameter("pathDesc", pathDesc)
                    .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                    .addConstraintViolation();
            return false;
        }
    }
}

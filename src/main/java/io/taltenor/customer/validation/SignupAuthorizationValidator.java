/*
 * Rejects a signup request unless the caller's current authorization context allows the create
 * action on the Signup resource over an empty path in Signup's domain. A null request passes. The
 * message is filled from parameters supplied when the violation is built, and the resolved action
 * is cached on the validator instance.
 */
package io.taltenor.customer.validation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupRequest;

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

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = SignupAuthorizationValidator.Validator.class)
public @interface SignupAuthorizationValidator {
    /**
     * The placeholders action, resourceDesc and pathDesc are not annotation attributes; isValid
     * supplies them as Hibernate message parameters.
     */
    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<SignupAuthorizationValidator, SignupRequest> {
        private final ResourceResolver resourceResolver;
        /**
         * Resolved on the first authorization check and reused by later calls on this instance.
         */
        private ResourceAction createAction = null;

        public Validator(@Lazy final ResourceResolver resourceResolverArg) {
            this.resourceResolver = resourceResolverArg;
        }


        @Override
        public boolean isValid(final SignupRequest signupRequest, final ConstraintValidatorContext validatorContext) {
            if (signupRequest == null) {
                return true;
            }

            if (!isCreateSignupAuthorized()) {
                // Unwrapping to the Hibernate context is what allows message parameters; the
                // annotation's own template is reused. pathDesc is fixed to "-null-" because the
                // checked path is empty.
                HibernateConstraintValidatorContext hibernateContext = validatorContext
                        .unwrap(HibernateConstraintValidatorContext.class);
                hibernateContext.disableDefaultConstraintViolation();
                hibernateContext
                        .addMessageParameter("action", "create")
                        .addMessageParameter("resourceDesc", Signup.class.getSimpleName())
                        .addMessageParameter("pathDesc", "-null-")
                        .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                        .addConstraintViolation();
                return false;
            }
            return true;
        }

        /**
         * Asks the thread's authorization context, with an empty resource path rooted at the id of
         * Signup's domain.
         */
        private boolean isCreateSignupAuthorized() {
            if (createAction == null) {
                createAction = resourceResolver.getResourceAction("create",
                        resourceResolver.getResourceType(Signup.class));
            }
            return AuthorizationContext.getContext()
                    .isAuthorized(createAction,
                            ResourceIdPath.empty(resourceResolver.resolveDomain(Signup.class).getId()));
        }

    }
}

// Replacement of the maker's auth library: bean-validation constraint on a resource id; valid only if
// the caller holds the action on that existing resource (or on one of its ancestors).
package io.taltenor.auth.clientv2.annotation;

import io.taltenor.auth.clientv2.ResourceResolver;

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

import org.springframework.context.annotation.Lazy;

@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = AuthAction.Validator.class)
public @interface AuthAction {

    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** Action code, e.g. "read". */
    String action();

    /** Resource class (carrying {@link AuthResourceType}) the id belongs to. */
    Class<?> on();

    class Validator implements ConstraintValidator<AuthAction, UUID> {
        private final ResourceResolver resourceResolver;
        private String action;
        private Class<?> on;

        public Validator(@Lazy ResourceResolver resourceResolver) {
            this.resourceResolver = resourceResolver;
        }

        @Override
        public void initialize(AuthAction annotation) {
            this.action = annotation.action();
            this.on = annotation.on();
        }

        @Override
        public boolean isValid(UUID id, ConstraintValidatorContext context) {
            return AuthChecks.check(resourceResolver, context, action, on, on, id);
        }
    }
}

// Replacement of the maker's auth library: bean-validation constraint on the id under which a resource
// is to be created: the parent's id when the resource class declares a parent, else the resource's
// own id. Valid only if the caller holds the action on that path (or on one of its ancestors).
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
@Constraint(validatedBy = AuthCreate.Validator.class)
public @interface AuthCreate {

    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String action() default "create";

    /** Class (carrying {@link AuthResourceType}) of the resource to be created. */
    Class<?> on();

    class Validator implements ConstraintValidator<AuthCreate, UUID> {
        private final ResourceResolver resourceResolver;
        private String action;
        private Class<?> on;

        public Validator(@Lazy ResourceResolver resourceResolver) {
            this.resourceResolver = resourceResolver;
        }

        @Override
        public void initialize(AuthCreate annotation) {
            this.action = annotation.action();
            this.on = annotation.on();
        }

        @Override
        public boolean isValid(UUID id, ConstraintValidatorContext context) {
            AuthResourceType type = on.getAnnotation(AuthResourceType.class);
            Class<?> pathOf = type != null && type.parent() != void.class ? type.parent() : on;
            return AuthChecks.check(resourceResolver, context, action, on, pathOf, id);
        }
    }
}

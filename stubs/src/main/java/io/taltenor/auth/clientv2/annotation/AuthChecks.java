// Replacement of the maker's auth library: the check and the violation the auth constraints share.
package io.taltenor.auth.clientv2.annotation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;
import java.util.UUID;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

final class AuthChecks {

    private AuthChecks() {
    }

    /**
     * True when the caller may take the action on the resource type of {@code on} over the path of
     * {@code pathOf} with this id; else reports the violation. An unknown resource has no path and is
     * refused like a missing grant.
     */
    static boolean check(ResourceResolver resourceResolver, ConstraintValidatorContext context, String action,
                         Class<?> on, Class<?> pathOf, UUID id) {
        if (id == null) {
            return reject(context, action, on, "-null-");
        }
        Optional<ResourceIdPath> path = resourceResolver.getResourcePath(pathOf, id);
        AuthorizationContext auth = AuthorizationContext.getContext();
        if (auth != null && path.isPresent() && auth.isAuthorized(resourceResolver.resolveDomain(on).getCode(),
                resourceResolver.getResourceType(on).getCode(), action, path.get())) {
            return true;
        }
        return reject(context, action, on, path.map(Object::toString).orElse(id.toString()));
    }

    /** Replaces the default violation by one with action, resource and path filled in; returns false. */
    static boolean reject(ConstraintValidatorContext context, String action, Class<?> on, String pathDesc) {
        HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
        hibernateContext.disableDefaultConstraintViolation();
        hibernateContext.addMessageParameter("action", action)
                .addMessageParameter("resourceDesc", on.getSimpleName())
                .addMessageParameter("pathDesc", pathDesc)
                .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                .addConstraintViolation();
        return false;
    }
}

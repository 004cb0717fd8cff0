// Replacement of the maker's auth library: the violation the auth constraints report.
package io.taltenor.auth.clientv2.annotation;

import jakarta.validation.ConstraintValidatorContext;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

final class AuthChecks {

    private AuthChecks() {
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

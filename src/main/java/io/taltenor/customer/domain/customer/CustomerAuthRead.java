package io.taltenor.customer.domain.customer;

import io.taltenor.auth.clientv2.annotation.AuthAction;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates that the caller holds the {@code read} action on the Customer with this id (a grant on
 * the customer's path or on one of its ancestors).
 */
@AuthAction(action = "read", on = Customer.class)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
public @interface CustomerAuthRead {

    String message() default "Client lacks authorization for the '{action}' action on the '{resourceDesc}' resource over the {pathDesc} resource path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}

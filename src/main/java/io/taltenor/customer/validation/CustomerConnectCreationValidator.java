/*
 * Class-level constraint on OnboardRequest that blocks onboarding under the Customer Connect
 * profile when a Customer Connect provider with the requested name already exists. It first
 * resolves the request's profile name to a stored profile. It calls the external
 * CustomerConnectClient only when that profile's id equals the CUSTOMER_CONNECT profile type's id.
 * A clash is reported on the name property with a fixed English message instead of the
 * annotation's message.
 */
package io.taltenor.customer.validation;

import io.taltenor.customer.controller.CustomerOperationsController.OnboardRequest;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.customerprofile.FindCustomerProfile;
import io.taltenor.customer.external.customerconnect.CustomerConnectClient;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Constraint(validatedBy = CustomerConnectCreationValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomerConnectCreationValidator {

    String message() default "{validation.customer-connect-create.invalid}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    class Validator implements ConstraintValidator<CustomerConnectCreationValidator, OnboardRequest> {

        private final CustomerConnectClient ccClient;
        private final CustomerProfileService customerProfileService;

        public Validator(CustomerConnectClient ccClient, CustomerProfileService customerProfileService) {
            this.ccClient = ccClient;
            this.customerProfileService = customerProfileService;
        }

        @Override
        public boolean isValid(OnboardRequest onboardRequest, ConstraintValidatorContext validatorContext) {
            // Following the Bean Validation convention, a null value passes here and is left for
            // null checks to judge.
            if (onboardRequest == null) {
                return true;
            }

            // Looks up profiles by the requested profile name; the result serves only to decide
            // whether the request targets Customer Connect.
            var profiles = customerProfileService.find(FindCustomerProfile.by()
                    .name(onboardRequest.getProfileName())
                    .build());

            // An unknown profile name, or any profile other than Customer Connect, passes without
            // contacting the external service; when several profiles share the name, only the
            // first one from the iterator is compared.
            if (profiles.isEmpty() ||  !CustomerProfileService.CustomerProfileType.CUSTOMER_CONNECT.getId().equals(profiles.iterator().next().getId())) {
                return true;
            }

            // Remote lookup by the requested customer name; any provider found counts as a
            // conflict.
            var result = ccClient.findByName(onboardRequest.getName());
            if (result.isPresent()) {
                validatorContext.disableDefaultConstraintViolation();
                // The default violation is disabled and this literal message is added on "name",
                // so the annotation's message() is never shown for this constraint.
                validatorContext.buildConstraintViolationWithTemplate("A Customer Connect provider with this name already exists")
                        .addPropertyNode("name")
                        .addConstraintViolation();
                return false;
            }
            return true;
        }
    }
}

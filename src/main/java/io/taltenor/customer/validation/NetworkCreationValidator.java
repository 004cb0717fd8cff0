/*
 * Class-level constraint on OnboardRequest that pre-checks network creation by sending the
 * provider and region from the request's profileData to NetworkClient.validateCreateNetwork. The
 * other arguments are filled with a fresh random nano id, a random UUID and null. Errors labelled
 * networkGroupId are discarded. Each remaining error becomes its own violation on
 * profileData.<label> and carries the message returned by the client.
 */
package io.taltenor.customer.validation;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.controller.Validation.ValidationError;
import io.taltenor.customer.controller.CustomerOperationsController.OnboardRequest;
import io.taltenor.customer.external.core.NetworkClient;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Constraint(validatedBy = NetworkCreationValidator.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NetworkCreationValidator {

    String message() default "{validation.network-create.invalid}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<NetworkCreationValidator, OnboardRequest> {

        private final NetworkClient networkClient;

        public Validator(NetworkClient networkClient) {
            this.networkClient = networkClient;
        }

        @Override
        public boolean isValid(OnboardRequest onboardRequest, ConstraintValidatorContext validatorContext) {
            // A null request or missing profileData passes, since there is nothing to extract.
            if (onboardRequest == null || onboardRequest.getProfileData() == null) {
                return true;
            }

            // Yields null when the "provider" key is missing, holds an object or array, or holds
            // anything that is not a JSON string, since Jackson's textValue returns null for
            // non-text nodes.
            String provider = Optional.of(onboardRequest)
                    .map(OnboardRequest::getProfileData)
                    .map(json -> json.get("provider"))
                    .filter(JsonNode::isValueNode)
                    .map(JsonNode::textValue)
                    .orElse(null);
            // Same extraction for "region".
            String region = Optional.of(onboardRequest)
                    .map(OnboardRequest::getProfileData)
                    .map(json -> json.get("region"))
                    .filter(JsonNode::isValueNode)
                    .map(JsonNode::textValue)
                    .orElse(null);

            // The remote check is skipped only when both values are absent; if just one is
            // present, the other is sent as null.
            if (provider == null && region == null) {
                return true;
            }

            // The label filter ignores case, so "NetworkGroupId" is dropped too; collecting into a
            // Set merges errors that ValidationError's equals treats as identical.
            Set<ValidationError> validationErrors = networkClient.validateCreateNetwork(NanoIdUtils.randomNanoId(), UUID.randomUUID(), provider, region,null).stream()
                    .filter(ve -> !"networkGroupId".equalsIgnoreCase(ve.getLabel()))
                    .collect(Collectors.toSet());

            if (validationErrors.isEmpty()) {
                return true;
            } else {
                validationErrors.forEach(validationError -> {
                    // Repeating the disable call inside the loop is harmless, but it must run at
                    // least once so the generic message is not reported alongside the specific
                    // ones; for example, errors labelled provider and region yield violations on
                    // profileData.provider and profileData.region.
                    validatorContext.disableDefaultConstraintViolation();
                    validatorContext.buildConstraintViolationWithTemplate(validationError.getMessage())
                            .addPropertyNode("profileData." + validationError.getLabel())
                            .addConstraintViolation();
                });
                return false;
            }
        }
    }
}

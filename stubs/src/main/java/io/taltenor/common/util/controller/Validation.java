// Replacement of the maker's common library: bean validation for controllers, as a set of errors.
package io.taltenor.common.util.controller;

import io.taltenor.common.util.rest.errors.ProblemDetailsException;
import io.taltenor.common.util.rest.errors.RestErrorsAdvice;

import jakarta.validation.Validator;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;


/**
 * Implemented by controllers that check requests themselves and answer either with the errors
 * (nf-validate forms) or by throwing through {@link Tools#checkValidationErrors}.
 */
public interface Validation {

    Validator getValidator();

    /**
     * Runs bean validation on the target. Each violation becomes an error whose label is the
     * property path and whose path is "$." plus that path, without the nodes of container elements
     * (".<list element>"). The returned set is mutable.
     */
    default Set<ValidationError> validate(Object target, Class<?>... groups) {
        Set<ValidationError> errors = new LinkedHashSet<>();
        getValidator().validate(target, groups).forEach(violation -> {
            String property = violation.getPropertyPath().toString().replaceAll("\\.<[^>]*>", "");
            errors.add(ValidationError.builder()
                    .label(property)
                    .path(property.isEmpty() ? "$" : "$." + property)
                    .message(violation.getMessage())
                    .build());
        });
        return errors;
    }

    @Value
    @Builder
    @Jacksonized
    class ValidationError {
        String label;
        String path;
        String message;
    }

    class Tools {
        private Tools() {
        }

        /** Throws (answered as 400 with the errors under "errors") unless the set is empty. */
        public static void checkValidationErrors(Set<ValidationError> errors) {
            if (errors != null && !errors.isEmpty()) {
                throw new ProblemDetailsException(RestErrorsAdvice.validationProblem(errors));
            }
        }
    }
}

// Replacement of the maker's common library: turns the errors controllers throw into HTTP answers.
package io.taltenor.common.util.rest.errors;

import io.taltenor.common.util.controller.Validation.ValidationError;

import jakarta.validation.ConstraintViolationException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

/**
 * 404 for ResourceNotFoundException, 403 for PermissionDeniedException, the ProblemDetail of a
 * ProblemDetailsException, and 400 for IllegalArgumentException and bean-validation violations. A
 * validation answer lists its messages under "errors" (label, path, message); it is 403 instead
 * when one of them is an auth constraint's (a missing grant: the message the auth library's and the
 * project's auth constraints share). Registered through auto-configuration; lowest precedence, so more specific advice wins. Validation.Tools
 * .checkValidationErrors answers 400 the same way, through a ProblemDetailsException.
 */
@Order(Ordered.LOWEST_PRECEDENCE)
@RestControllerAdvice
public class RestErrorsAdvice {

    /** Start of the message every auth constraint reports (a caller without the grant). */
    private static final String MISSING_GRANT = "Client lacks authorization for the ";

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ProblemDetail> notFound(ResourceNotFoundException e) {
        return answer(ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, e.getMessage()));
    }

    @ExceptionHandler(PermissionDeniedException.class)
    public ResponseEntity<ProblemDetail> permissionDenied(PermissionDeniedException e) {
        return answer(ProblemDetail.forStatusAndDetail(HttpStatus.FORBIDDEN, e.getMessage()));
    }

    @ExceptionHandler(ProblemDetailsException.class)
    public ResponseEntity<ProblemDetail> problemDetails(ProblemDetailsException e) {
        return answer(e.getProblemDetail());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ProblemDetail> illegalArgument(IllegalArgumentException e) {
        return answer(ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, e.getMessage()));
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ProblemDetail> constraintViolation(ConstraintViolationException e) {
        Set<ValidationError> errors = new LinkedHashSet<>();
        e.getConstraintViolations().forEach(v -> errors.add(
                error(v.getPropertyPath().toString(), v.getMessage())));
        return badRequest(errors);
    }

    /** Invalid @Valid request bodies and query beans (MethodArgumentNotValidException included). */
    @ExceptionHandler(BindException.class)
    public ResponseEntity<ProblemDetail> bind(BindException e) {
        Set<ValidationError> errors = new LinkedHashSet<>();
        e.getAllErrors().forEach(objectError -> errors.add(error(
                objectError instanceof FieldError fieldError ? fieldError.getField() : objectError.getObjectName(),
                objectError.getDefaultMessage())));
        return badRequest(errors);
    }

    @ExceptionHandler(HandlerMethodValidationException.class)
    public ResponseEntity<ProblemDetail> methodValidation(HandlerMethodValidationException e) {
        Set<ValidationError> errors = new LinkedHashSet<>();
        e.getParameterValidationResults().forEach(result -> {
            String name = result.getMethodParameter().getParameterName();
            for (MessageSourceResolvable resolvable : result.getResolvableErrors()) {
                errors.add(error(
                        resolvable instanceof FieldError fieldError ? name + "." + fieldError.getField() : name,
                        resolvable.getDefaultMessage()));
            }
        });
        return badRequest(errors);
    }

    private static ValidationError error(String label, String message) {
        return ValidationError.builder().label(label).path("$." + label).message(message).build();
    }

    private static ResponseEntity<ProblemDetail> badRequest(Set<ValidationError> errors) {
        return answer(validationProblem(errors));
    }

    /** 400 "Validation failed" with the errors, or 403 when one of them is a missing grant. */
    public static ProblemDetail validationProblem(Set<ValidationError> errors) {
        boolean missingGrant = errors.stream().anyMatch(error -> String.valueOf(error.getMessage()).startsWith(MISSING_GRANT));
        ProblemDetail problem = missingGrant
                ? ProblemDetail.forStatusAndDetail(HttpStatus.FORBIDDEN, "Permission denied")
                : ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, "Validation failed");
        problem.setProperty("errors", errors);
        return problem;
    }

    private static ResponseEntity<ProblemDetail> answer(ProblemDetail problem) {
        return ResponseEntity.status(problem.getStatus()).body(problem);
    }
}

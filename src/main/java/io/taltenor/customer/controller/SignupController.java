/*
 * Handles self-service signup and the email one-time-code flow that goes with it, under /signups.
 * Signup validates the request by hand and adds a violation for each metadata key that
 * MetadataFilterService rejects. It then builds a trial SignupContext owned by the calling
 * identity, hands it with the request to SignupProcess, and answers 202 Accepted. The two email
 * endpoints pass the address, and for verification the code, straight to EmailVerificationService
 * and wrap its answer in the small records at the end of the class.
 */
package io.taltenor.customer.controller;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.common.util.controller.Validation;
import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.common.util.validation.ValidEmail;
import io.taltenor.customer.domain.customer.SubscriptionType;
import io.taltenor.customer.domain.signup.MetadataFilterService;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupRequest;
import io.taltenor.customer.email.EmailVerificationService;
import io.taltenor.customer.process.SignupProcess;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.Validator;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.groups.Default;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Self-service signup: verifying the caller's email address with a one-time code, and the signup
 * itself, which runs the SignupProcess.
 */
@ApiDefaultResponses
@Tag(name = "Signup", description = "Self-service signup")
@Validated
@RestController
@RequestMapping(path = "/signups")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SignupController implements Validation {

    private final SignupProcess signupProcess;
    private final MetadataFilterService metadataFilterService;
    private final EmailVerificationService emailVerificationService;

    @Getter
    private final Validator validator;

    public SignupController(SignupProcess signupProcess, MetadataFilterService metadataFilterService,
                            EmailVerificationService emailVerificationService, Validator validator) {
        this.signupProcess = signupProcess;
        this.metadataFilterService = metadataFilterService;
        this.emailVerificationService = emailVerificationService;
        this.validator = validator;
    }

    @Operation(operationId = "create-signup",
            summary = "Signs up a new self-service Customer",
            description = """
                Creates the Customer, its Organization, Network Group and trial billing account, and invites the admin users.
                The caller must have the create permission on Signup. Only metadata keys with a whitelisted prefix are accepted.
                """)
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping
    public EntityModel<Signup> signup(@RequestBody SignupRequest signupRequest) {
        // The body carries no @Valid, so bean validation runs here against the Default group. Its
        // errors are collected into a list rather than thrown, so the metadata checks below can
        // append to the same list before the single check.
        var validationErrors = validate(signupRequest, Default.class);
        // A null metadata map yields no keys and so no errors. Each rejected key gets its own
        // entry whose path is the key appended to $.metadata; for example, key billing.ref gives
        // $.metadata.billing.ref.
        Optional.ofNullable(signupRequest.getMetadata()).map(Map::keySet).orElse(Set.of()).stream()
                .filter(key -> !metadataFilterService.isAllowed(key))
                .forEach(key -> validationErrors.add(ValidationError.builder()
                        .label("metadata")
                        .path("$.metadata." + key)
                        .message("Metadata key is not allowed: " + key)
                        .build()));
        // Placed before callerIdentityId, so the body is validated before the caller's identity is
        // looked up.
        Validation.Tools.checkValidationErrors(validationErrors);

        // self-service signups start on the trial plan, which is the plan billing is onboarded with
        var context = SignupProcess.SignupContext.builder()
                .ownerIdentityId(callerIdentityId())
                .subscriptionType(SubscriptionType.TRIAL)
                .build();
        // SignupProcess receives the context, which carries the owner and the plan, together with
        // the unmodified request, metadata included.
        return HalUtil.relink(signupProcess.signup(context, signupRequest));
    }

    @Operation(operationId = "send-email-verification",
            summary = "Sends a one-time code to an email address",
            description = "The code replaces any earlier code sent to that address and expires after the configured interval.")
    @PostMapping("/email-verifications")
    public EmailVerification sendEmailVerification(@Valid @RequestBody EmailVerification request) throws UnsupportedEncodingException {
        // The returned record carries the string the service hands back, not the request's
        // address. An UnsupportedEncodingException from the service propagates to the caller.
        return new EmailVerification(emailVerificationService.createAndSendOtp(request.email()));
    }

    @Operation(operationId = "verify-email",
            summary = "Verifies a one-time code sent to an email address",
            description = "Answers SUCCESS, FAILURE (wrong code), EXPIRED or INVALID (no code sent to the address).")
    @PostMapping("/email-verifications/verify")
    public EmailVerificationResult verifyEmail(@Valid @RequestBody EmailVerificationCode request) {
        // otp carries no constraint, so a null or empty code still reaches verifyOtp. The outcome
        // is reported inside the result record, next to the request's email.
        return new EmailVerificationResult(request.email(), emailVerificationService.verifyOtp(request.email(), request.otp()));
    }

    /**
     * An absent authorization context and a context without an identity id both end in
     * PermissionDeniedException, because map turns a null identity into an empty Optional.
     */
    private static UUID callerIdentityId() {
        return Optional.ofNullable(AuthorizationContext.getContext())
                .map(AuthorizationContext::getIdentityId)
                .orElseThrow(PermissionDeniedException::new);
    }

    /**
     * Serves as both the request body and the response of sendEmailVerification.
     */
    public record EmailVerification(@NotNull @ValidEmail String email) {
    }

    public record EmailVerificationCode(@NotNull @ValidEmail String email, String otp) {
    }

    public record EmailVerificationResult(String email, EmailVerificationService.Result result) {
    }
}

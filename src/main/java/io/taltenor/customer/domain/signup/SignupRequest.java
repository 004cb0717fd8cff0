/*
 * Input for a signup, checked by Bean Validation. Name and label must be unique and valid as
 * organization fields. A class-level validator also checks authorization for the request as a
 * whole.
 */
package io.taltenor.customer.domain.signup;

import io.taltenor.common.util.validation.ValidAs;
import io.taltenor.common.util.validation.ValidEmail;
import io.taltenor.customer.external.identity.domain.Organization;
import io.taltenor.customer.validation.CustomerNameUniqueValidator;
import io.taltenor.customer.validation.OrganizationIdPExistsValidator;
import io.taltenor.customer.validation.OrganizationLabelUniqueValidator;
import io.taltenor.customer.validation.SignupAuthorizationValidator;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.springframework.lang.Nullable;

/**
 * SignupAuthorizationValidator sits on the class, so it sees all fields together rather than one
 * value.
 */
@Value
@Builder
@SignupAuthorizationValidator
public class SignupRequest {

    @CustomerNameUniqueValidator
    @ValidAs(on = Organization.class, field = "name")
    String name;

    @OrganizationLabelUniqueValidator
    @ValidAs(on = Organization.class, field = "label")
    String label;
    /**
     * Must hold at least one provider, each at most 128 characters, and all must pass the IdP
     * existence check.
     */
    @OrganizationIdPExistsValidator
    @NotEmpty
    Set<@Size(max = 128) String> identityProviders;

    /**
     * Optional, with at most 50 entries. Keys are 1–100 characters and values 1–1024.
     */
    @Nullable
    @Size(max = 50)
    Map<@NotNull @Size(min = 1, max = 100) String,@NotNull @Size(min = 1, max = 1024) String> metadata;

    @Size(min = 1)
    List<@NotNull @ValidEmail String> adminUsers;

    Boolean bypassPool;
}

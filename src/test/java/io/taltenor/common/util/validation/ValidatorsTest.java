/*
 * A plain Bean Validation validator, without Spring, checks the project's own constraints. These
 * are the basic pattern on Organization's name, @ValidAs (which applies a named Organization
 * field's constraints and messages to another field), @ValidEmail on list elements, and
 * @ValidSort, which admits only sort properties that ExternalAccount's field list names.
 */
package io.taltenor.common.util.validation;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.customer.domain.externalaccount.ExternalAccount;
import io.taltenor.customer.external.identity.domain.Organization;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

class ValidatorsTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    static class Request {
        /**
         * The test expects a null label to be rejected as "must not be null", just as
         * Organization's label constraint would reject it.
         */
        @ValidAs(on = Organization.class, field = "name")
        String name;
        @ValidAs(on = Organization.class, field = "label")
        String label;
        /**
         * The constraint sits on the element type, so each bad element is reported at a path such
         * as adminUsers[1].<list element>.
         */
        List<@ValidEmail String> adminUsers;
    }

    static class Finder {
        public void find(@ValidSort(ExternalAccount.Fields.class) Pageable pageable) {
        }
    }

    /**
     * Only the messages are compared, and they are collected into a set, so repeated messages
     * collapse into one.
     */
    private Set<String> messages(Set<? extends ConstraintViolation<?>> violations) {
        return violations.stream().map(ConstraintViolation::getMessage).collect(Collectors.toSet());
    }

    @Test
    void organizationNameFollowsItsBasicPattern() {
        // Accepted: a single letter, inner spaces, dots and hyphens, a trailing dot, and exactly
        // 128 characters.
        for (String ok : List.of("a", "Acme Corp.", "x-1 y.z", "A".repeat(128))) {
            assertThat(validator.validateValue(Organization.class, "name", ok)).as(ok).isEmpty();
        }
        // Each rejected value breaks a different part of the pattern (empty, leading hyphen or
        // dot, trailing hyphen, underscore, 129 characters). Each still yields exactly one
        // violation with the same combined message.
        for (String bad : List.of("", "-acme", ".acme", "acme-", "ac_me", "A".repeat(129))) {
            assertThat(messages(validator.validateValue(Organization.class, "name", bad))).as(bad)
                    .containsExactly("must start with a letter or digit, end with a letter, digit or dot, "
                            + "use only letters, digits, spaces, dots and hyphens, and be at most 128 characters");
        }
    }

    @Test
    void validAsAppliesTheOrganizationConstraintsWithTheirMessages() {
        Request request = new Request();
        request.name = "-bad";
        request.label = null;
        // Index 0 passes. The test expects both "not-an-address" and "bob@host" to be rejected.
        request.adminUsers = List.of("ann@example.com", "not-an-address", "bob@host");
        Set<String> found = validator.validate(request).stream()
                .map(v -> v.getPropertyPath() + ": " + v.getMessage()).collect(Collectors.toSet());
        assertThat(found).containsExactlyInAnyOrder(
                "name: must start with a letter or digit, end with a letter, digit or dot, use only letters, "
                        + "digits, spaces, dots and hyphens, and be at most 128 characters",
                "label: must not be null",
                "adminUsers[1].<list element>: must be a valid email address",
                "adminUsers[2].<list element>: must be a valid email address");
    }

    @Test
    void sortMustNameAnExternalAccountField() throws Exception {
        // Parameter validation needs the reflected Method, which has to be public to be found by
        // getMethod.
        var method = Finder.class.getMethod("find", Pageable.class);
        var executables = validator.forExecutables();
        assertThat(executables.validateParameters(new Finder(), method,
                new Object[] {PageRequest.of(0, 5, Sort.by("createdAt", "accountName"))})).isEmpty();
        // An unpaged request carries no sort, so there is nothing to reject.
        assertThat(executables.validateParameters(new Finder(), method, new Object[] {Pageable.unpaged()})).isEmpty();
        // A single violation covers the whole parameter: "createdAt" is accepted, but "password"
        // is not.
        assertThat(executables.validateParameters(new Finder(), method,
                new Object[] {PageRequest.of(0, 5, Sort.by("createdAt", "password"))})).hasSize(1);
    }
}

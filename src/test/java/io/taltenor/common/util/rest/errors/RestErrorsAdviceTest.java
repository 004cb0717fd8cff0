/*
 * Each request goes through a standalone MockMvc to a small controller whose handlers throw
 * different exceptions or fail body validation. RestErrorsAdvice is registered as controller
 * advice, and the tests check the HTTP status and JSON body it answers with for each case. Library
 * exceptions keep their own status. A ProblemDetail keeps its detail text. An
 * IllegalArgumentException becomes 400 with its message. Both validation paths give 400 with an
 * errors list of label and message.
 */
package io.taltenor.common.util.rest.errors;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.taltenor.common.util.controller.Validation;
import io.taltenor.common.util.controller.Validation.ValidationError;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

class RestErrorsAdviceTest {

    /**
     * Each handler fails in one particular way. The /body handler is empty, so only validation of
     * its body can fail that request.
     */
    @RestController
    static class Thrower {
        @GetMapping("/missing")
        void missing() {
            // The id is random, so the test checks only the status and never a message built from
            // it.
            throw new ResourceNotFoundException(UUID.randomUUID());
        }

        @GetMapping("/denied")
        void denied() {
            throw new PermissionDeniedException();
        }

        @GetMapping("/problem")
        void problem() {
            // The status and detail of this ProblemDetail are what the test expects to see in the
            // answer: 404 and "id 7 not readable".
            ProblemDetail detail = ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, "id 7 not readable");
            throw new ProblemDetailsException(detail);
        }

        @GetMapping("/illegal")
        void illegal() {
            // The test expects this message to come back as the detail of a 400 answer.
            throw new IllegalArgumentException("not a sub-customer");
        }

        @GetMapping("/checked")
        void checked() {
            Set<ValidationError> errors = new HashSet<>();
            // A set holding one error makes checkValidationErrors throw. The test reads this label
            // and message back from errors[0].
            errors.add(ValidationError.builder().label("resourceType").path("$.resourceType").message("bad type").build());
            Validation.Tools.checkValidationErrors(errors);
        }

        @PostMapping("/body")
        void body(@Valid @RequestBody Body body) {
        }
    }

    record Body(@NotNull String name) {
    }

    /**
     * A standalone setup does not scan for advice beans, so the advice must be attached
     * explicitly.
     */
    private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new Thrower())
            .setControllerAdvice(new RestErrorsAdvice()).build();

    @Test
    void libraryErrorsGiveTheirStatus() throws Exception {
        mvc.perform(get("/missing")).andExpect(status().isNotFound());
        mvc.perform(get("/denied")).andExpect(status().isForbidden());
        mvc.perform(get("/problem")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.detail").value("id 7 not readable"));
        mvc.perform(get("/illegal")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("not a sub-customer"));
    }

    @Test
    void validationFailuresGive400WithTheMessages() throws Exception {
        // An empty set must return without throwing, otherwise the test fails on this line.
        Validation.Tools.checkValidationErrors(Set.of());
        mvc.perform(get("/checked")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errors[0].label").value("resourceType"))
                .andExpect(jsonPath("$.errors[0].message").value("bad type"));
        mvc.perform(post("/body").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errors[0].label").value("name"))
                .andExpect(jsonPath("$.errors[0].message").value("must not be null"));
    }
}

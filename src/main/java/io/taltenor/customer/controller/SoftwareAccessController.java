/*
 * Serves one software access by id under /software-access as a HAL resource. The constructor
 * registers the link factory that makes SoftwareAccess ids elsewhere link to this endpoint. The
 * handler's read check is the generic AuthAction constraint, which the class-level @Validated
 * makes Spring evaluate before the body. The body then returns SoftwareAccessService.getById
 * passed through HalUtil.relink.
 */
package io.taltenor.customer.controller;

import io.taltenor.auth.clientv2.annotation.AuthAction;
import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccessService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn;

/**
 * A software access (self-hosted access of a customer) by id.
 */
@ApiDefaultResponses
@Tag(name = "Software Access", description = "Self-hosted access of a customer")
@Validated
@RestController
@RequestMapping(path = "/software-access")
public class SoftwareAccessController {

    private final SoftwareAccessService softwareAccessService;

    public SoftwareAccessController(SoftwareAccessService softwareAccessService) {
        this.softwareAccessService = softwareAccessService;
        // Links to a SoftwareAccess, e.g. ExternalAccount.softwareAccessId, point at getSoftwareAccess.
        HalUtil.registerLinkForIdFactory(SoftwareAccess.class, (id, rel) -> WebMvcLinkBuilder
                .linkTo(methodOn(getClass()).getSoftwareAccess(id))
                .withRel(rel));
    }

    @Operation(operationId = "get-software-access",
            summary = "Retrieves a single SoftwareAccess resource by ID",
            description = "The caller must have read permissions on the SoftwareAccess.")
    @GetMapping("/{id}")
    public EntityModel<SoftwareAccess> getSoftwareAccess(@AuthAction(action = "read", on = SoftwareAccess.class) @PathVariable("id") UUID id) {
        // The lookup, including the outcome for an unknown id, belongs to
        // SoftwareAccessService.getById; this method adds only the relink step.
        return HalUtil.relink(softwareAccessService.getById(id));
    }
}

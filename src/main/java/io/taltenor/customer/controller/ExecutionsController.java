/*
 * Exposes a single process execution by id under /executions as a HAL resource. The constructor
 * registers the link factory that turns Execution ids in other responses into links to that
 * endpoint. The read check is the generic AuthAction constraint on Execution, which the
 * class-level @Validated makes Spring evaluate before the handler runs. The lookup itself belongs
 * to ExecutionService.getById.
 */
package io.taltenor.customer.controller;

import io.taltenor.auth.clientv2.annotation.AuthAction;
import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.customer.domain.execution.Execution;
import io.taltenor.customer.domain.execution.ExecutionService;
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
 * Process executions. An execution is read as a child of its customer; the "processData" meta
 * directive adds the process's step tree to the response.
 */
@ApiDefaultResponses
@Tag(name = "Execution", description = "State of the processes started by customer operations")
@Validated
@RestController
@RequestMapping(path = "/executions")
public class ExecutionsController {

    private final ExecutionService executionService;

    public ExecutionsController(ExecutionService executionService) {
        this.executionService = executionService;
        // Links to an Execution, e.g. from @Relation fields, point at getExecution.
        HalUtil.registerLinkForIdFactory(Execution.class, (id, rel) -> WebMvcLinkBuilder
                .linkTo(methodOn(getClass()).getExecution(id))
                .withRel(rel));
    }

    @Operation(operationId = "get-execution",
            summary = "Retrieves a single Execution resource by ID",
            description = "The caller must have read permissions on the Execution, which it has through its Customer.")
    @GetMapping("/{id}")
    public EntityModel<Execution> getExecution(@AuthAction(action = "read", on = Execution.class) @PathVariable("id") UUID id) {
        // The service result goes through HalUtil.relink, the same step the other controllers here
        // apply before returning an entity.
        return HalUtil.relink(executionService.getById(id));
    }
}

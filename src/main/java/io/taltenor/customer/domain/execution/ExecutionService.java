/*
 * Acts as a ProcessListener that mirrors each process run into ExecutionRepository. processStarted
 * inserts a row; metadataChanged and processEnded both go through update, which finds the row by
 * process id. getExecutionProcessData goes the other way and walks the engine's process and step
 * records into a tree. uuid and resourceType turn metadata values into the row's columns, and the
 * trace id is taken from the injected supplier when the process starts.
 */
package io.taltenor.customer.domain.execution;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.processing.ProcessEngine;
import io.taltenor.processing.tracking.ProcessListener;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.Status;
import io.taltenor.processing.tracking.StepRecord;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Keeps one Execution row per process run: created RUNNING when the engine starts the process,
 * updated when its metadata changes, and finished with SUCCESS or FAILED. A row already CANCELED
 * is left as it is.
 */
@Slf4j
@Service
public class ExecutionService implements ProcessListener {

    private final ExecutionRepository repository;
    private final ProcessEngine processEngine;
    private final Supplier<String> traceIdSupplier;

    public ExecutionService(ExecutionRepository repository, ProcessEngine processEngine, Supplier<String> traceIdSupplier) {
        this.repository = repository;
        this.processEngine = processEngine;
        this.traceIdSupplier = traceIdSupplier;
    }

    public Execution getById(UUID id) {
        return repository.getById(id).orElseThrow(() -> new ResourceNotFoundException(id));
    }

    public Optional<Execution> getByProcessId(UUID processId) {
        // A null process id returns empty without querying the repository.
        return processId == null ? Optional.empty() : repository.getByProcessId(processId);
    }

    /**
     * The engine's records of the execution's process, with its steps, parallel branches and
     * subprocesses nested. Empty when the engine holds no record of it (e.g. after a restart).
     */
    public Optional<ExecutionProcessData> getExecutionProcessData(Execution execution) {
        return Optional.ofNullable(execution.getProcessId()).flatMap(this::processData);
    }

    private Optional<ExecutionProcessData> processData(UUID processId) {
        return processEngine.getProcessRecord(processId).map(process -> new ExecutionProcessData(process, steps(process.getStepIds())));
    }

    private List<ExecutionProcessStepData> steps(List<UUID> stepIds) {
        // Step ids with no engine record are dropped, and the remaining steps keep their order.
        // stepData calls back into processData and steps, so nesting can go to any depth.
        return stepIds.stream().map(processEngine::getStepRecord).flatMap(Optional::stream).map(this::stepData).toList();
    }

    private ExecutionProcessStepData stepData(StepRecord step) {
        // A subprocess takes precedence: a step with both a subprocess and parallel ids is shown
        // only with its subprocess. If the subprocess has no engine record, the child is null.
        if (step.getSubprocessId() != null) {
            return new ExecutionProcessStepData(step, processData(step.getSubprocessId()).orElse(null));
        }
        if (!step.getParallelIds().isEmpty()) {
            return new ExecutionProcessStepData(step, steps(step.getParallelIds()), null);
        }
        return new ExecutionProcessStepData(step);
    }

    @Override
    public void processStarted(ProcessRecord process, JsonNode metadata) {
        // A malformed id in the metadata makes UUID.fromString throw IllegalArgumentException, so
        // no row is created.
        repository.create(
            process.getName(),
            process.getDescription(),
            uuid(metadata, "customerId"),
            resourceType(metadata),
            uuid(metadata, "resourceId"),
            process.getId(),
            traceIdSupplier.get(),
            process.getStartedAt(),
            null,
            Execution.Status.RUNNING,
            uuid(metadata, "ownerIdentityId")
        );
    }

    @Override
    public void metadataChanged(ProcessRecord process, JsonNode metadata) {
        update(process, metadata, null, Execution.Status.RUNNING);
    }

    @Override
    public void processEnded(ProcessRecord process, JsonNode metadata) {
        // Every engine status other than SUCCESS, including ones this enum lacks, is recorded as
        // FAILED.
        update(process, metadata, process.getFinishedAt(),
            process.getStatus() == Status.SUCCESS ? Execution.Status.SUCCESS : Execution.Status.FAILED);
    }

    private void update(ProcessRecord process, JsonNode metadata, Instant finishedAt, Execution.Status status) {
        // If no row exists for the process, or the row is CANCELED, nothing is written.
        repository.getByProcessId(process.getId())
            .filter(execution -> execution.getStatus() != Execution.Status.CANCELED)
            .ifPresent(execution -> repository.update(
                execution,
                metadata == null ? execution.getCustomerId() : uuid(metadata, "customerId"),
                metadata == null ? execution.getResourceId() : uuid(metadata, "resourceId"),
                finishedAt,
                status
            ));
    }

    /** The metadata writes absent ids as "". */
    private static UUID uuid(JsonNode metadata, String field) {
        // asText(null) returns null for a missing or JSON-null field, and trimToNull turns "" or
        // blanks into null.
        String value = metadata == null ? null : StringUtils.trimToNull(metadata.path(field).asText(null));
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * The metadata names the resource by Java class; the row keeps the short code the resource
     * change messages use, e.g. io.taltenor.customer.domain.customer.Customer gives "customer" and
     * NetworkGroup gives "network-group".
     */
    private static String resourceType(JsonNode metadata) {
        String className = metadata == null ? "" : metadata.path("resourceType").asText("");
        // The leading dot makes a name without a package still work: "NetworkGroup" becomes
        // ".NetworkGroup", which gives "NetworkGroup". An empty class name gives "".
        String simpleName = StringUtils.substringAfterLast("." + className, ".");
        // A hyphen goes between a lower-case letter or digit and the capital after it:
        // "NetworkGroup" becomes "Network-Group" and then "network-group". A run of capitals gets
        // no hyphen inside it, so "ABCThing" gives "abcthing".
        return simpleName.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
    }
}

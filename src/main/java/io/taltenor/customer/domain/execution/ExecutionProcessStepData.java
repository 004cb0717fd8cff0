/*
 * Serializable node of a process step tree: each node flattens a step record into its JSON and may
 * nest a subprocess, parallel step nodes or sequential step nodes. The three constructors build a
 * branching node, a subprocess node or a leaf.
 */
package io.taltenor.customer.domain.execution;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import io.taltenor.processing.tracking.StepRecord;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor @Getter
public class ExecutionProcessStepData {

    /**
     * Step properties appear at this node's level, while stepIds, parallelIds, value and
     * subprocessId are left out of the output.
     */
    @JsonUnwrapped @JsonIgnoreProperties({"stepIds", "parallelIds", "value", "subprocessId"})
    private StepRecord stepRecord;

    /**
     * NON_NULL omits the key entirely for steps built without a subprocess.
     */
    @JsonProperty("subprocess") @JsonInclude(JsonInclude.Include.NON_NULL)
    private ExecutionProcessData subprocessData;

    /**
     * NON_EMPTY drops both null and empty lists, so leaf steps show no empty arrays.
     */
    @JsonProperty("parallelSteps") @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ExecutionProcessStepData> parallelStepRecords;

    @JsonProperty("sequentialSteps") @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ExecutionProcessStepData> sequentialStepRecords;

    public ExecutionProcessStepData(
        StepRecord stepRecord,
        List<ExecutionProcessStepData> parallelStepRecords,
        List<ExecutionProcessStepData> sequentialStepRecords
    ) {
        this.stepRecord = stepRecord;
        this.parallelStepRecords = parallelStepRecords;
        this.sequentialStepRecords = sequentialStepRecords;
    }

    public ExecutionProcessStepData(StepRecord stepRecord, ExecutionProcessData subprocessData) {
        this.stepRecord = stepRecord;
        this.subprocessData = subprocessData;
    }

    public ExecutionProcessStepData(StepRecord stepRecord) {
        this.stepRecord = stepRecord;
    }
}

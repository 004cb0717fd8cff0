/*
 * Serializable view of a tracked process: the process record's properties are flattened into this
 * object's JSON with any stepIds property dropped, and nested step data appears under "steps".
 */
package io.taltenor.customer.domain.execution;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import io.taltenor.processing.tracking.ProcessRecord;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor @NoArgsConstructor @Getter
public class ExecutionProcessData {

    @JsonUnwrapped @JsonIgnoreProperties("stepIds")
    private ProcessRecord processRecord;
    @JsonProperty("steps")
    private List<ExecutionProcessStepData> stepRecords;
}

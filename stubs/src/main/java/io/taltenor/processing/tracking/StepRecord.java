// Replacement of the maker's process library: the engine's record of one step run (kept in memory).
package io.taltenor.processing.tracking;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

@Data
public class StepRecord {
    private UUID id;
    private String name;
    private volatile String description;
    private volatile Status status;
    private volatile Instant startedAt;
    private volatile Instant finishedAt;
    private volatile int attempts;
    /** the data the step attached to its result */
    private volatile JsonNode data;
    /** message of the exception the step threw */
    private volatile String error;
    private volatile Object value;
    /** one branch step per item of a parallel step */
    private List<UUID> parallelIds = new CopyOnWriteArrayList<>();
    /** the process a subprocess step waited for */
    private volatile UUID subprocessId;
}

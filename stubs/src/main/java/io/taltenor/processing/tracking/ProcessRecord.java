// Replacement of the maker's process library: the engine's record of one process run (kept in memory).
package io.taltenor.processing.tracking;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

@Data
public class ProcessRecord {
    private UUID id;
    private String name;
    private String description;
    private volatile Status status;
    private Instant startedAt;
    private volatile Instant finishedAt;
    /** the process's top-level steps, in the order they ran */
    private List<UUID> stepIds = new CopyOnWriteArrayList<>();
}

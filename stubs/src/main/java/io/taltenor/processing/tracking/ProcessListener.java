// Replacement of the maker's process library: told as a process starts, changes its metadata, and ends.
package io.taltenor.processing.tracking;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Beans of this type are called by the engine. processStarted runs on the caller's thread before the
 * entry step; a failure there stops the process before it runs.
 */
public interface ProcessListener {

    void processStarted(ProcessRecord process, JsonNode metadata);

    void metadataChanged(ProcessRecord process, JsonNode metadata);

    void processEnded(ProcessRecord process, JsonNode metadata);
}

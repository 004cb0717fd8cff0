// Replacement of the maker's process library: state of a process or step record.
package io.taltenor.processing.tracking;

public enum Status {
    RUNNING,
    /** waiting to run again after a retry delay */
    WAITING,
    SUCCESS,
    SKIPPED,
    FAILED
}

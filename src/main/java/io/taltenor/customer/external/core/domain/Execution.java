package io.taltenor.customer.external.core.domain;

import lombok.Value;

/**
 * An execution of the core service, the work behind a network change.
 */
@Value
public class Execution {

    Status status;

    public enum Status {
        RUNNING,
        SUCCESS,
        FAILED
    }

}

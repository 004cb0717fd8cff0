// Replacement of the maker's common library: the "resource not found" error (answered with HTTP 404).
package io.taltenor.common.util.rest.errors;

import java.util.UUID;

public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException() {
        super("Resource not found");
    }

    public ResourceNotFoundException(UUID id) {
        super("Resource not found: " + id);
    }
}

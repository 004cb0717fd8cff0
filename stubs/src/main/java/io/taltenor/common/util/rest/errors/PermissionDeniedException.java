// Replacement of the maker's common library: the "permission denied" error (answered with HTTP 403).
package io.taltenor.common.util.rest.errors;

public class PermissionDeniedException extends RuntimeException {

    public PermissionDeniedException() {
        super("Permission denied");
    }
}

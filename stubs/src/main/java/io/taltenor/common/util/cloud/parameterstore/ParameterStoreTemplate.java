/*
 * Replacement of the maker's common library (not the real thing): a parameter store of named,
 * optionally encrypted values.
 */
package io.taltenor.common.util.cloud.parameterstore;

import java.util.Map;
import java.util.Optional;

public interface ParameterStoreTemplate {

    /**
     * Creates the parameter (secure = stored encrypted) with the given tags. Gives the new
     * parameter's version, or empty when it could not be stored.
     */
    Optional<Long> createParameter(String name, String value, boolean secure, Map<String, String> tags);

    /** Deletes the parameter; failures are thrown. */
    void deleteParameter(String name);

    /** The parameter's value, decrypted; empty when there is no such parameter. */
    Optional<String> getRawParameter(String name);
}

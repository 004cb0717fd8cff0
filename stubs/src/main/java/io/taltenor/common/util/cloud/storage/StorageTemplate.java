/*
 * Replacement of the maker's common library (not the real thing): object storage by key.
 */
package io.taltenor.common.util.cloud.storage;

import java.util.Optional;

public interface StorageTemplate {

    /** Stores the text under the key, replacing what was there. */
    void put(String key, String content);

    /** The text stored under the key; empty when there is none. */
    Optional<String> get(String key);
}

// Replacement of the maker's common library: one resource of a response with the meta data added to it.
package io.taltenor.common.util.view.meta;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource of the response and the data the directives added to it, keyed by directive name.
 */
public class MetaDirectiveResponseWrapper<T> {

    private final T resource;
    private final Map<String, Object> meta = new LinkedHashMap<>();

    MetaDirectiveResponseWrapper(T resource) {
        this.resource = resource;
    }

    public T getResource() {
        return resource;
    }

    Map<String, Object> getMeta() {
        return meta;
    }
}

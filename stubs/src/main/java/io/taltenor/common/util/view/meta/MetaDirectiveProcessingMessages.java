// Replacement of the maker's common library: the messages of one request's meta-directive processing.
package io.taltenor.common.util.view.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, per request, the directives that were asked for but that no handler served; they are
 * logged once the response is processed.
 */
public class MetaDirectiveProcessingMessages {

    private final List<String> messages = new ArrayList<>();

    void add(String message) {
        messages.add(message);
    }

    List<String> getMessages() {
        return messages;
    }
}

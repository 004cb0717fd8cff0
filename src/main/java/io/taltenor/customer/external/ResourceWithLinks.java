/*
 * Base for JSON resources that carry a _links object, exposing the href and title of a named link
 * as Optionals.
 */
package io.taltenor.customer.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;

public abstract class ResourceWithLinks {

    public static final String EXECUTION_LINK = "execution";

    @JsonProperty("_links")
    private Map<String, LinkDetail> links;

    private record LinkDetail(String href, String title) {
    }

    public Optional<String> getLinkHref(String linkName) {
        // Empty when the response had no _links, when the named link is absent, or when that link
        // has no href.
        return Optional.ofNullable(links)
                .map(l -> l.get(linkName))
                .map(LinkDetail::href);
    }

    public Optional<String> getLinkTitle(String linkName) {
        return Optional.ofNullable(links)
                .map(l -> l.get(linkName))
                .map(LinkDetail::title);
    }
}

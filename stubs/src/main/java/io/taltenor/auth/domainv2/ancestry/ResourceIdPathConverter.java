// Replacement of the maker's auth library: turns path strings into ResourceIdPath (JSON included),
// looking domains and resource types up through the AuthEntityResolver given to the constructor.
package io.taltenor.auth.domainv2.ancestry;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import io.taltenor.auth.domainv2.AuthEntityResolver;

import java.io.IOException;

public class ResourceIdPathConverter {

    /** Set by the constructor; the deserializer, built by Jackson without arguments, reads it here. */
    private static volatile AuthEntityResolver resolver;

    public ResourceIdPathConverter(AuthEntityResolver authEntityResolver) {
        resolver = authEntityResolver;
    }

    public static ResourceIdPath convert(String path) {
        AuthEntityResolver r = resolver;
        if (r == null) {
            throw new IllegalStateException("No ResourceIdPathConverter has been constructed with an AuthEntityResolver");
        }
        return ResourceIdPath.parse(path, r::getDomain, r::getResourceType);
    }

    public static class ResourceIdPathJsonDeserialize extends JsonDeserializer<ResourceIdPath> {
        @Override
        public ResourceIdPath deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String text = p.getValueAsString();
            return text == null ? null : convert(text);
        }
    }
}

// Replacement of the maker's common library: reads a semantic version from JSON text.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;

import org.springframework.boot.jackson.JsonComponent;

/**
 * Loose parsing, so "8.0" and "8" are read as well as "8.0.0". @JsonComponent, so that as a bean
 * it joins the application's ObjectMapper.
 */
@JsonComponent
public class SemverDeserializer extends StdScalarDeserializer<Semver> {

    public SemverDeserializer() {
        super(Semver.class);
    }

    @Override
    public Semver deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return new Semver(text.trim(), Semver.SemverType.LOOSE);
        } catch (SemverException e) {
            return (Semver) ctxt.handleWeirdStringValue(Semver.class, text, e.getMessage());
        }
    }
}

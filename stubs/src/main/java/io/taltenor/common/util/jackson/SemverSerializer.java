// Replacement of the maker's common library: writes a semantic version as its JSON text.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

import org.springframework.boot.jackson.JsonComponent;

/** @JsonComponent, so that as a bean it joins the application's ObjectMapper. */
@JsonComponent
public class SemverSerializer extends StdSerializer<Semver> {

    public SemverSerializer() {
        super(Semver.class);
    }

    @Override
    public void serialize(Semver value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(value.getValue());
    }
}

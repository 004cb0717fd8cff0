// Replacement of the maker's common library: reads Supplier<T> properties of update commands.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.function.Supplier;

import org.springframework.boot.jackson.JsonComponent;

/**
 * A present value becomes a supplier of the value read as the inner type; a JSON null becomes a
 * supplier of null; an absent property stays a null supplier. @JsonComponent, so that as a bean it
 * joins the application's ObjectMapper.
 */
@JsonComponent
public class SupplierDeserializer extends StdDeserializer<Supplier<?>> implements ContextualDeserializer {

    private final JavaType valueType;

    public SupplierDeserializer() {
        this(null);
    }

    private SupplierDeserializer(JavaType valueType) {
        super(Supplier.class);
        this.valueType = valueType;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        JavaType type = property != null ? property.getType() : ctxt.getContextualType();
        JavaType inner = type != null && type.containedTypeCount() > 0 ? type.containedType(0) : null;
        return new SupplierDeserializer(inner != null ? inner : ctxt.constructType(Object.class));
    }

    @Override
    public Supplier<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        Object value = ctxt.readValue(p, valueType != null ? valueType : ctxt.constructType(Object.class));
        return () -> value;
    }

    @Override
    public Supplier<?> getNullValue(DeserializationContext ctxt) {
        return () -> null;
    }

    @Override
    public Object getAbsentValue(DeserializationContext ctxt) {
        return null;
    }
}

// Replacement of the maker's process library: marks the method that returns the process metadata (JsonNode) for a context.
package io.taltenor.processing.stereotypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Metadata {
}

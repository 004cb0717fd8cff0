// Replacement of the maker's process library: turns on the process engine and registers the @Process classes
// found in the annotated class's package and below.
package io.taltenor.processing.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({ProcessingConfiguration.class, ProcessingConfiguration.ProcessRegistrar.class})
public @interface EnableProcessing {
}

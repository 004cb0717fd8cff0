// Replacement of the maker's process library: marks a process step; the public one is the entry step.
package io.taltenor.processing.stereotypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Step {
    /** step name */
    String value();

    /** description, may hold {{SpEL}} over #context and #collectionArg */
    String description() default "";

    /** the process metadata is read again after this step */
    boolean updatesMetadata() default false;
}

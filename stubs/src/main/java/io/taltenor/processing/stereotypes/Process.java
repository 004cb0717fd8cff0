// Replacement of the maker's process library: marks a class as a process; @EnableProcessing registers it as a bean.
package io.taltenor.processing.stereotypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Process {
    /** process name */
    String value();

    /** description, may hold {{SpEL}} over #context */
    String description() default "";
}

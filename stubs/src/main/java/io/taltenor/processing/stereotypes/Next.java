// Replacement of the maker's process library: names the method of the step that follows.
package io.taltenor.processing.stereotypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Next {
    /** Java method name of the next step in the same class */
    String value();
}

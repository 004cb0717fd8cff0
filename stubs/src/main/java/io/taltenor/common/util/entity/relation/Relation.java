// Replacement of the maker's common library: marks a field holding the id of a related resource.
package io.taltenor.common.util.entity.relation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a UUID (or Optional&lt;UUID&gt;) field: the id of a resource of type {@code to} (void meaning the
 * declaring type itself), linked under the relation {@code name}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Relation {
    String name() default "self";

    Class<?> to() default void.class;
}

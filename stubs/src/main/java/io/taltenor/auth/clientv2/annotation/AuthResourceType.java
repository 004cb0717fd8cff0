// Replacement of the maker's auth library: names the auth-service resource type of an entity class
// and, for a child resource, its parent class and the field holding the parent's id.
package io.taltenor.auth.clientv2.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthResourceType {

    /** Resource type code in the auth service (default domain of the resolver). */
    String code();

    /** The parent resource class; void.class for a top-level resource. */
    Class<?> parent() default void.class;

    /** Name of the field holding the parent's id. */
    String parentId() default "";
}

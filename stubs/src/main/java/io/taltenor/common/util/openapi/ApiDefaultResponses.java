// Replacement of the maker's common library: documents a controller's default error answers.
package io.taltenor.common.util.openapi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every operation of the annotated controller is described with the error answers the library
 * gives (400, 403, 404 as problem details), unless the operation describes that status itself.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiDefaultResponses {
}

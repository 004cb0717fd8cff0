// Replacement of the maker's common library: turns on the OpenAPI description of the service.
package io.taltenor.common.util.openapi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * The description is built and served (/v3/api-docs) by springdoc from the controllers and the
 * {@code @OpenAPIDefinition} next to this annotation, whose placeholders springdoc resolves. This
 * adds the default error answers of {@link ApiDefaultResponses} controllers.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(OpenApiConfiguration.class)
public @interface EnableOpenApi {
}

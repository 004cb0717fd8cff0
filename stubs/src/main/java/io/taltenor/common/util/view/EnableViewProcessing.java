// Replacement of the maker's common library: switches on meta-directive processing of responses.
package io.taltenor.common.util.view;

import io.taltenor.common.util.view.meta.MetaDirectiveResponseAdvice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Lets a request name meta directives ({@code ?meta=a,b} or {@code ?meta=a&meta=b}); the matching
 * {@link io.taltenor.common.util.view.meta.MetaDirectiveHandler} beans add their data under
 * {@code "meta": {"<directive>": ...}} of each resource in the response.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(MetaDirectiveResponseAdvice.class)
public @interface EnableViewProcessing {
}

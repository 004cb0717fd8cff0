// Replacement of the maker's common library: a handler that adds the data of one meta directive to resources.
package io.taltenor.common.util.view.meta;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * A bean adding the data of the directive {@link #getMetaDirectiveName()} to the resources of a
 * response when the request asks for it.
 *
 * @param <R> the resources it can handle
 * @param <A> the arguments of the directive (none are read from requests; null is passed)
 */
public interface MetaDirectiveHandler<R, A> {

    String getMetaDirectiveName();

    boolean handles(Class<? extends R> resourceType);

    /**
     * Called once per resource class of the response with all its resources.
     *
     * @param readPrerequisite gives, for a directive name and a resource, the data an earlier
     *                         directive of the same request added to that resource
     * @param metaInjector     adds data to a resource under this handler's directive name
     */
    <T extends R> void handle(Class<T> resourceType,
                              A args,
                              List<MetaDirectiveResponseWrapper<T>> resources,
                              BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> readPrerequisite,
                              BiConsumer<Object, MetaDirectiveResponseWrapper<T>> metaInjector,
                              MetaDirectiveProcessingMessages requestMessaging);
}

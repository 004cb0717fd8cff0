// Replacement of the maker's common library: runs the meta directives a request asks for on its response.
package io.taltenor.common.util.view.meta;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Links;
import org.springframework.hateoas.PagedModel;
import org.springframework.hateoas.RepresentationModel;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * For a request with {@code meta} parameters (each a directive name, or several joined by commas),
 * hands the resources of an {@link EntityModel}, {@link CollectionModel} or {@link PagedModel}
 * response, grouped by class, to every {@link MetaDirectiveHandler} of that name that handles the
 * class. What a handler injects is written as {@code "meta": {"<directive>": <data>}} next to the
 * resource's own properties. Directives run in the order asked.
 */
@ControllerAdvice
public class MetaDirectiveResponseAdvice implements ResponseBodyAdvice<Object> {

    public static final String META_PARAMETER = "meta";

    private static final Logger log = LoggerFactory.getLogger(MetaDirectiveResponseAdvice.class);

    private final ObjectProvider<MetaDirectiveHandler<?, ?>> handlers;

    public MetaDirectiveResponseAdvice(ObjectProvider<MetaDirectiveHandler<?, ?>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        if (!(body instanceof RepresentationModel<?>) || !(request instanceof ServletServerHttpRequest servletRequest)) {
            return body;
        }
        String[] values = servletRequest.getServletRequest().getParameterValues(META_PARAMETER);
        if (values == null) {
            return body;
        }
        List<String> directives = Arrays.stream(values)
                .flatMap(v -> Arrays.stream(v.split(",")))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .toList();
        if (directives.isEmpty()) {
            return body;
        }

        if (body instanceof EntityModel<?> model) {
            if (model.getContent() == null) {
                return body;
            }
            MetaDirectiveResponseWrapper<Object> wrapper = new MetaDirectiveResponseWrapper<>(model.getContent());
            process(directives, List.of(wrapper));
            return new MetaEntityModel<>(wrapper, model.getLinks());
        }

        if (body instanceof CollectionModel<?> collection && !collection.getContent().isEmpty()) {
            List<MetaDirectiveResponseWrapper<Object>> wrappers = new ArrayList<>();
            List<Links> links = new ArrayList<>();
            for (Object item : collection.getContent()) {
                boolean isModel = item instanceof EntityModel<?>;
                wrappers.add(new MetaDirectiveResponseWrapper<>(isModel ? ((EntityModel<?>) item).getContent() : item));
                links.add(isModel ? ((EntityModel<?>) item).getLinks() : Links.NONE);
            }
            process(directives, wrappers);
            List<EntityModel<Object>> content = new ArrayList<>();
            for (int i = 0; i < wrappers.size(); i++) {
                content.add(new MetaEntityModel<>(wrappers.get(i), links.get(i)));
            }
            if (collection instanceof PagedModel<?> paged) {
                return PagedModel.of(content, paged.getMetadata(), paged.getLinks());
            }
            return CollectionModel.of(content, collection.getLinks());
        }
        return body;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void process(List<String> directives, List<MetaDirectiveResponseWrapper<Object>> wrappers) {
        Map<Class<?>, List<MetaDirectiveResponseWrapper>> byClass = new LinkedHashMap<>();
        wrappers.stream()
                .filter(w -> w.getResource() != null)
                .forEach(w -> byClass.computeIfAbsent(w.getResource().getClass(), c -> new ArrayList<>()).add(w));
        List<MetaDirectiveHandler> all = (List) handlers.orderedStream().toList();
        MetaDirectiveProcessingMessages messages = new MetaDirectiveProcessingMessages();

        for (String directive : directives) {
            BiFunction<String, MetaDirectiveResponseWrapper, Optional<Object>> readPrerequisite =
                    (name, wrapper) -> Optional.ofNullable(wrapper.getMeta().get(name));
            BiConsumer<Object, MetaDirectiveResponseWrapper> metaInjector =
                    (data, wrapper) -> wrapper.getMeta().put(directive, data);
            boolean served = false;
            for (Map.Entry<Class<?>, List<MetaDirectiveResponseWrapper>> group : byClass.entrySet()) {
                for (MetaDirectiveHandler handler : all) {
                    if (directive.equals(handler.getMetaDirectiveName()) && handler.handles(group.getKey())) {
                        served = true;
                        handler.handle(group.getKey(), null, group.getValue(), readPrerequisite, metaInjector, messages);
                    }
                }
            }
            if (!served) {
                messages.add("No handler of meta directive '" + directive + "' for " + byClass.keySet());
            }
        }
        messages.getMessages().forEach(m -> log.debug("Meta directive processing: {}", m));
    }

    /**
     * An {@link EntityModel} that also writes the meta data of its resource.
     */
    public static final class MetaEntityModel<T> extends EntityModel<T> {

        private final Map<String, Object> meta;

        MetaEntityModel(MetaDirectiveResponseWrapper<T> wrapper, Iterable<Link> links) {
            super(wrapper.getResource(), links);
            this.meta = wrapper.getMeta();
        }

        @JsonProperty("meta")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Map<String, Object> getMeta() {
            return meta;
        }
    }
}

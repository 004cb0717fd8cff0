// Replacement of the maker's common library: finds resources (and their names) by id per domain class.
package io.taltenor.common.util.view;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.context.ApplicationContext;

/**
 * Hands out, per domain class, the {@link DomainResourceResolver} bean of the context that serves it,
 * wrapped so that resources read by id are kept for a short while.
 */
public class DomainResolver {

    private static final Duration CACHE_TIME = Duration.ofMinutes(1);

    private final ApplicationContext applicationContext;
    private final Map<Class<?>, DomainResourceResolver<?, ?>> cachingResolvers = new ConcurrentHashMap<>();

    public DomainResolver(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * @return the caching resolver for the domain class, or null when no resolver bean serves it
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <ID> DomainResourceResolver<ID, ?> getCachingResolver(Class<?> domainClass) {
        // Beans are looked up on use, not at construction, since the resolvers may be created later.
        return (DomainResourceResolver<ID, ?>) cachingResolvers.computeIfAbsent(domainClass, c ->
                applicationContext.getBeansOfType(DomainResourceResolver.class).values().stream()
                        .filter(r -> c.equals(r.getDomainClass()))
                        .findFirst()
                        .map(r -> new CachingResolver<>((DomainResourceResolver<Object, Object>) r))
                        .orElse(null));
    }

    /**
     * Looks resources of one domain class up by id.
     */
    public interface DomainResourceResolver<ID, R> {

        Class<R> getDomainClass();

        /** The resource with this id and name, mapped by the accessor. */
        <T> Optional<T> resolve(ID id, String name, Function<R, T> accessor);

        /** The resource with this id, mapped by the accessor. */
        <T> Optional<T> resolve(ID id, Function<R, T> accessor);

        /** The "name" property of each resource; empty for unknown ids and resources without a name. */
        default Map<ID, Optional<String>> resolveNamesForIds(Set<ID> ids) {
            Map<ID, Optional<String>> names = new LinkedHashMap<>();
            ids.forEach(id -> names.put(id, resolve(id, DomainResolver::nameOf)));
            return names;
        }
    }

    private static String nameOf(Object resource) {
        BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(resource);
        if (!bean.isReadableProperty("name")) {
            return null;
        }
        Object name = bean.getPropertyValue("name");
        return name == null ? null : name.toString();
    }

    /**
     * Keeps resources found by id; unknown ids are asked again each time.
     */
    private static final class CachingResolver<ID, R> implements DomainResourceResolver<ID, R> {
        private final DomainResourceResolver<ID, R> delegate;
        private final Cache<ID, R> resources = Caffeine.newBuilder().expireAfterWrite(CACHE_TIME).build();

        private CachingResolver(DomainResourceResolver<ID, R> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Class<R> getDomainClass() {
            return delegate.getDomainClass();
        }

        @Override
        public <T> Optional<T> resolve(ID id, String name, Function<R, T> accessor) {
            return delegate.resolve(id, name, accessor);
        }

        @Override
        public <T> Optional<T> resolve(ID id, Function<R, T> accessor) {
            return Optional.ofNullable(resources.get(id, k -> delegate.resolve(k, Function.<R>identity()).orElse(null)))
                    .map(accessor);
        }
    }
}

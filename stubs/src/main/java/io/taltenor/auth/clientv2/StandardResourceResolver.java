// Replacement of the maker's auth library: the ResourceResolver over one default domain. Resource
// types and actions come from the auth service; a resource's path is built by loading the entity
// through the lookup registered for its class and following its @AuthResourceType parent field.
package io.taltenor.auth.clientv2;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.beans.DirectFieldAccessor;

public class StandardResourceResolver implements ResourceResolver {

    private final AuthClientV2 authClient;
    private final Domain defaultDomain;
    private final Map<Class<?>, Function<UUID, Optional<?>>> resolutions = new ConcurrentHashMap<>();
    private final Map<Class<?>, ResourceType> resourceTypes = new ConcurrentHashMap<>();
    private final Cache<List<Object>, ResourceIdPath> paths;
    private final Cache<List<Object>, ResourceAction> actions;

    public StandardResourceResolver(AuthClientV2 authClient, Domain defaultDomain, int pathCacheTtlSeconds,
                                    int resourceActionCacheTtlSeconds) {
        this.authClient = authClient;
        this.defaultDomain = defaultDomain;
        this.paths = Caffeine.newBuilder().expireAfterWrite(Duration.ofSeconds(pathCacheTtlSeconds)).build();
        this.actions = Caffeine.newBuilder().expireAfterWrite(Duration.ofSeconds(resourceActionCacheTtlSeconds)).build();
    }

    /** Registers the lookup of entities of that class by id (empty when absent). */
    public <T> StandardResourceResolver setOptTypeResolution(Class<T> type, Function<UUID, Optional<T>> lookup) {
        resolutions.put(type, lookup::apply);
        return this;
    }

    /** Registers the lookup of entities of that class by id (ResourceNotFoundException or null when absent). */
    public <T> StandardResourceResolver setTypeResolution(Class<T> type, Function<UUID, T> lookup) {
        resolutions.put(type, id -> {
            try {
                return Optional.ofNullable(lookup.apply(id));
            } catch (ResourceNotFoundException e) {
                return Optional.empty();
            }
        });
        return this;
    }

    @Override
    public ResourceType getResourceType(Class<?> resourceClass) {
        String code = annotation(resourceClass).code();
        return resourceTypes.computeIfAbsent(resourceClass, c -> authClient.getResourceType(code, defaultDomain.getId())
                .orElseThrow(() -> new IllegalStateException("Resource type '" + code + "' missing in domain " + defaultDomain.getCode())));
    }

    @Override
    public ResourceAction getResourceAction(String actionCode, ResourceType resourceType) {
        return actions.get(List.of(actionCode, resourceType.getId()), k -> authClient.getAction(actionCode, resourceType.getId())
                .orElseThrow(() -> new IllegalStateException("Action '" + actionCode + "' missing on resource type " + resourceType.getCode())));
    }

    @Override
    public Domain resolveDomain(Class<?> resourceClass) {
        annotation(resourceClass);
        return defaultDomain;
    }

    @Override
    public Optional<ResourceIdPath> getResourcePath(Class<?> resourceClass, UUID id) {
        List<Object> key = List.of(resourceClass, id);
        ResourceIdPath cached = paths.getIfPresent(key);
        if (cached != null) {
            return Optional.of(cached);
        }
        Optional<ResourceIdPath> path = buildPath(resourceClass, id);
        path.ifPresent(p -> paths.put(key, p));
        return path;
    }

    private Optional<ResourceIdPath> buildPath(Class<?> resourceClass, UUID id) {
        AuthResourceType annotation = annotation(resourceClass);
        ResourceType type = getResourceType(resourceClass);
        Function<UUID, Optional<?>> lookup = resolutions.get(resourceClass);
        if (lookup == null) {
            // nothing to load it with: only a top-level resource's path is known from its id alone
            return annotation.parent() == void.class ? Optional.of(ResourceIdPath.to(type, id).build()) : Optional.empty();
        }
        Optional<?> entity = lookup.apply(id);
        if (entity.isEmpty()) {
            return Optional.empty();
        }
        if (annotation.parent() == void.class) {
            return Optional.of(ResourceIdPath.to(type, id).build());
        }
        UUID parentId = (UUID) new DirectFieldAccessor(entity.get()).getPropertyValue(annotation.parentId());
        if (parentId == null) {
            return Optional.empty();
        }
        return getResourcePath(annotation.parent(), parentId).map(parentPath -> {
            ResourceIdPath.Builder builder = ResourceIdPath.to(type, id);
            for (int i = parentPath.getSize() - 1; i >= 0; i--) {
                builder.withParent(parentPath.getPathElement(i).getResourceType(), parentPath.getPathElement(i).getResourceId());
            }
            return builder.build();
        });
    }

    private static AuthResourceType annotation(Class<?> resourceClass) {
        AuthResourceType annotation = resourceClass.getAnnotation(AuthResourceType.class);
        if (annotation == null) {
            throw new IllegalArgumentException(resourceClass + " carries no @AuthResourceType");
        }
        return annotation;
    }
}

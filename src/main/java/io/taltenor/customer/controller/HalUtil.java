package io.taltenor.customer.controller;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.EntityUtil;
import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.common.util.view.DomainResolver;
import io.taltenor.common.util.view.DomainResource;
import io.taltenor.customer.domain.execution.Execution;
import io.taltenor.customer.domain.execution.ExecutionService;
import io.taltenor.processing.ProcessResult;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.NotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.hateoas.Affordance;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkRelation;
import org.springframework.hateoas.PagedModel;
import org.springframework.hateoas.server.core.LinkBuilderSupport;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Used to produce hypermedia links.  This class mostly deals with HAL forms/formats to include resource and action links.
 */
@UtilityClass
@Slf4j
// TODO ensure this works when there are no links in the list
public class HalUtil {

    /**
     * Hook to allow for lookup of execution state.  Initialized in {@see HalUtil.Config#init()}; until then it
     * resolves no execution.
     */
    private static Function<UUID, Optional<Execution>> executionResolver = i -> Optional.empty();

    /** @see DomainResolver used to lookup names at the end of links */
    private static DomainResolver domainResolver;
    /**
     * Holds one factory per target type. Registering again for the same type replaces the earlier
     * factory.
     */
    private static final Map<Class<?>, BiFunction<UUID, LinkRelation, Link>> linkForIdRelationByType = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Set<BiFunction<Object, ResourceIdToNameResolver, Optional<Link>>>> linkFactoriesByType = new ConcurrentHashMap<>();

    public static String getRelationName(Class<?> controllerClass) {
        return Optional.ofNullable(AnnotationUtils.findAnnotation(controllerClass, RequestMapping.class))
            .map(annotation -> {
                String[] annotationValues = annotation.value();
                if (annotationValues.length == 0) {
                    throw new IllegalStateException("Controller " + controllerClass + " has a @RequestMapping but it's missing the path/value property");
                }

                // Only the first mapping path is used. A leading "/v2" or "/v3" is stripped and
                // then every slash is removed, e.g. "/v2/network-groups" gives "network-groups"
                // and "/v3/a/b" gives "ab".
                return RegExUtils.replaceAll(annotationValues[0], "^/v[23]", "")
                    .replace("/", "");
            })
            .orElseThrow(() -> new IllegalStateException("Controller "+controllerClass+" is missing the @RequestMapping"));
    }

    /**
     * Register a target type and a method to create a {@see org.springframework.hateoas.Link} based on an id.  The Controller
     * for each {@see org.springframework.hateoas.RepresentationModel} implements these.  The generic signature is unverifiable
     * so be careful.
     * @param targetType the connected type, I.e. if a {Customer}.projectId relates to a {Project}.id, then this would be
     * "Project.class" but not "Customer.class"
     * @param linkFactoryMethod creates the link for a target id and link relation
     */
    public static void registerLinkForIdFactory(Class<?> targetType, BiFunction<UUID, LinkRelation, Link> linkFactoryMethod) {
        // Last registration for a type wins.
        linkForIdRelationByType.put(targetType, linkFactoryMethod);
    }

    private static Optional<Link> getIdLink(@NotNull Class<?> targetType, UUID id, @NotNull LinkRelation rel) {
        if(id == null) {
            return Optional.empty();
        }
        BiFunction<UUID, LinkRelation, Link> factoryMethod = linkForIdRelationByType.get(targetType);
        if(factoryMethod == null) {
            return Optional.empty();
        }

        return Optional.of(factoryMethod.apply(id, rel));
    }


    /**
     * Create a map of needed resolvers from resource classes to a set of UUIDS that belong to that class.
     * @param fromResources resources whose {@see Relation} annotated fields are read
     * @return map of resource classes that should be searched to UUIDs
     * @param <R>
     */
    private static <R> Map<Class<?>, Set<UUID>> buildResourceClassToIdsMap(final Collection<R> fromResources) {
        final Map<Class<?>, Set<UUID>> resourceTypeToIds = new ConcurrentHashMap<>();
        for (R fromResource : fromResources) {
            final Class<?> fromResourceType = fromResource.getClass();
            // getDeclaredFields reads only the class's own fields, so @Relation fields inherited
            // from a superclass produce neither names nor links.
            for (Field field : fromResourceType.getDeclaredFields()) {
                final Relation relation = field.getAnnotation(Relation.class);
                if(relation != null) {
                    Class<?> relationToType = relation.to();
                    // A void target means a relation to the resource's own type. It is skipped
                    // here because those names come from addSelfNameToResolver instead.
                    if (relationToType == void.class) {
                        continue;
                    }

                    // this should probably get cached in an LRU cache.
                    final Function<Object, UUID> getIdFunction = getRelationFieldIdExtractor(field);

                    // A non-UUID @Relation field yields null. Its warning is logged again for
                    // every resource, since the extractor is not cached on this path.
                    if (getIdFunction == null) {
                        continue;
                    }

                    final UUID relationId = getIdFunction.apply(fromResource);
                    if(relationId != null) {
                        addResourceTypeToIdEntry(resourceTypeToIds, relationToType, relationId);
                    }
                }
            }
        }

        return resourceTypeToIds;
    }

    private static void addResourceTypeToIdEntry(final Map<Class<?>, Set<UUID>> resourceTypeToIds, Class<?> resourceType, UUID resourceId) {
        resourceTypeToIds.compute(resourceType, (k, v) -> {
            if(v == null) {
                HashSet<UUID> ids = new HashSet<>();
                ids.add(resourceId);
                return ids;
            }

            v.add(resourceId);

            return v;
        });
    }

    private static Set<BiFunction<Object, ResourceIdToNameResolver, Optional<Link>>> getLinkFactories(final Class<?> fromResourceType) {
        // The check and the put below are not atomic. Two first calls for one type may each build
        // an equivalent set, and the later put replaces the earlier. Once cached, a type's
        // factories are never rebuilt.
        Set<BiFunction<Object, ResourceIdToNameResolver, Optional<Link>>> results = linkFactoriesByType.get(fromResourceType);
        if(results != null) { return results; }

        // factory proxy functions to lookup and add to links
        results = new HashSet<>();

        final AuthResourceType authResourceType = fromResourceType.getAnnotation(AuthResourceType.class);

        for (Field field : fromResourceType.getDeclaredFields()) {
            final Relation relation = field.getAnnotation(Relation.class);
            if(relation != null) {
                String name = relation.name();
                final Class<?> relationToType;
                // A void target links to the declaring resource's own type, e.g. a self-style
                // relation on the id field.
                if (relation.to() == void.class) {
                    relationToType = fromResourceType;
                } else {
                    relationToType = relation.to();
                }

                final Function<Object, UUID> getIdFunction = getRelationFieldIdExtractor(field);

                if(getIdFunction != null) {
                    // we found a relation link, add it to the factory set.
                    results.add((resource, resourceIdToNameResolver) -> {
                        UUID id = getIdFunction.apply(resource);

                        if(id == null) {
                            return Optional.empty();
                        }

                        // Empty when the target type has no registered factory. The warning
                        // repeats on every render, because the cached lambda keeps trying.
                        final Optional<Link> optLink = getIdLink(relationToType, id, LinkRelation.of(name));
                        if(optLink.isEmpty()) {
                            log.warn("Can not produce relation link from {}.{} to {}.id  The target type does not have a registerd Link factory method.  The Controller for the target type should call HalUtil.registerLinkForIdFactory(..) to register one.", fromResourceType.getSimpleName(), field.getName(), relationToType.getSimpleName());
                            return Optional.empty();
                        }
                        Link link = optLink.get();

                        // links to the declared auth parent get the "parent" profile
                        if (authResourceType != null && authResourceType.parent() == relationToType) {
                            link = link.withProfile("parent");
                        }

                        // The lookup yields null when no name was resolved for this type and id,
                        // e.g. before Config.init or for a non-DomainResource target.
                        link = link.withTitle(resourceIdToNameResolver.getNameResolver().apply(relationToType, id));
                        return Optional.of(link);
                    });
                }
            }
        }

        // add new factory methods based on the resource type
        linkFactoriesByType.put(fromResourceType, results);

        return results;
    }

    /**
     * Helper method to create a relation id getter.
     * @param field the field that is annotated with {@see Relation}
     * @return a function to extract the resource id that this relation refers to
     */
    private static Function<Object, UUID> getRelationFieldIdExtractor(Field field) {
        // the field type is either UUID or Optional<UUID>
        Class<?> type = field.getType();
        // For Optional fields the element type is resolved. A raw or unresolvable Optional gives
        // null and falls through to the invalid-declaration warning.
        if(Optional.class.isAssignableFrom(type)) {
            type = ResolvableType.forField(field).resolveGeneric();
        }

        if(type != null && UUID.class.isAssignableFrom(type)) {
            field.setAccessible(true);
            return resource -> {
                Object value = null;
                try {
                    // IllegalArgumentException here means the resource is not an instance of the
                    // declaring class. It is logged and treated as a missing id, so that relation
                    // gets no link.
                    value = field.get(resource);
                } catch (IllegalArgumentException|IllegalAccessException e) {
                    log.warn("Exception while getting the id from {}.{}  Can not produce relation link.  This should not affect the API client (other than the response will be missing the relation link.)", field.getDeclaringClass().getSimpleName(), field.getName(), e);
                }

                if (value == null) {
                    return null;
                }

                // if made it this far then we must have either an Optional.class or ClassName.class.  both should be null checked.
                if (value instanceof Optional<?> optional) {
                    // An empty Optional counts as no id.
                    value = optional.orElse(null);
                }

                // Guards against raw or erased declarations holding something other than a UUID at
                // runtime.
                if (value != null && !(value instanceof UUID)) {
                    log.warn("Expected a UUID but found a {} value in {}.{} on resource.  The field type was tested; how could this be? resource: {}", value.getClass(), field.getDeclaringClass().getSimpleName(), field.getName(), resource);
                    return null;
                }

                return (UUID)value;
            };
        }
        log.warn("Invalid @Relation declaration on {}.{}  Can not produce relation link from that field type.", field.getDeclaringClass().getSimpleName(), field.getName());
        return null;
    }

    /** builds a {@see ResourceIdToNameResolver} from a collection of resources. */
    private static <R> ResourceIdToNameResolver createCollectionNameResolver(Collection<R> resources) {
        // Related names are resolved first and the resources' own names are added after, so for
        // the same type and id a resource's own name replaces a looked-up one. Own names are keyed
        // by the runtime class, which matches links from relations whose to() is void.
        final ResourceIdToNameResolver resolver = new ResourceIdToNameResolver(domainResolver);
        resolver.resolveResourceNames(buildResourceClassToIdsMap(resources));
        resources.forEach(r -> addSelfNameToResolver(resolver, r));
        return resolver;
    }

    /** adds the resource and name of a single resource to the given resolver */
    private static <R> void addSelfNameToResolver(ResourceIdToNameResolver resolver, R resource) {
        // Casts assume the "id" property is a UUID and "name" a String. Other types throw
        // ClassCastException.
        final UUID id = (UUID) EntityUtil.getOptionalProperty("id", resource).orElse(null);
        if (id == null) { return; }   // no id, no name.
        EntityUtil.getOptionalProperty("name", resource).ifPresent(name -> resolver.addResourceName(resource.getClass(), id, (String) name));
    }

    /**
     * Transform a response object, like {@see x.y.z.Project}, into HAL format, i.e. {{project name}, {link:self}, {embeddedId}, {link:relations...}}
     * @param resourceOnly service Object to transform
     * @param <R> resource type
     * @return a HAL (linked) entity Object of type R.
     */
    public static <R> EntityModel<R> relink(R resourceOnly) {
        // A null resource gives null, not an empty model.
        return Optional.ofNullable(resourceOnly)
            .map(resource -> {
                final ResourceIdToNameResolver resourceIdToNameResolver = createCollectionNameResolver(List.of(resource));
                return relink(resource, resourceIdToNameResolver);
            })
            .orElse(null);
    }

    /**
     * Transform a response object, like {@see x.y.z.Project}, into HAL format, i.e. {{project name}, {link:self}, {embeddedId}, {link:relations...}} using an existing {@see ResourceIdToNameResolver}.
     * @param resource resource to transform
     * @param resourceIdToNameResolver existing name resolver resolver. If not created outside this call, this may significantly degrade performance since the name of each entity relation will need to be looked up separately.
     * @param <R> return type of the object to transform
     * @return a HAL (linked) entity Object of type R.
     */
    static <R> EntityModel<R> relink(R resource, ResourceIdToNameResolver resourceIdToNameResolver) {
        return Optional.ofNullable(resource)
            .map(r -> {
                // build list of links inside the response object
                final LinkedList<Link> links = new LinkedList<>();

                // A type without @Relation fields gets a model with no links.
                getLinkFactories(resource.getClass()).forEach(linkFactory -> linkFactory.apply(resource, resourceIdToNameResolver).ifPresent(links::add));

                return EntityModel.of(resource, links);
            })
            .orElse(null);
    }

    /**
     * processResult must not be null, since it is dereferenced directly.
     */
    public static <R> EntityModel<R> relink(ProcessResult<R> processResult) {
        return relink(processResult.getProcessId(), processResult.getValue());
    }

    /**
     * Create {@link EntityModel} of a resource that have associated with {@link io.taltenor.customer.domain.execution.Execution}
     * @param resource the resource to convert
     * @param execution the execution associated with the resource
     * @return the {@link EntityModel} of the resource with execution data
     * @param <R> type of resource
     */
    public static <R> EntityModel<R> relink(R resource, Execution execution) {
        // execution is touched only when resource is non-null. A null resource returns null
        // without reading it.
        final EntityModel<R> entity = HalUtil.relink(resource);
        return Optional.ofNullable(entity)
            .map(e -> e.add(linkTo(WebMvcLinkBuilder.methodOn(ExecutionsController.class).getExecution(execution.getId()))
                .withRel("execution")
                .withTitle(execution.getName())
                .withProfile("meta")
                .expand()))
            .orElse(null);
    }

    /**
     * @param processResult result of the process.  If successful, should contain the execution and entity.
     * @param resourceSupplier function that transforms the process value into the resource model object that should be relinked and returned.
     * @param <R> resource model
     * @param <V> process and support resource model value type
     * @return a model of the new resource and a link to the process execution/status
     */
    public static <R, V> EntityModel<R> relink(ProcessResult<V> processResult, Function<V, R> resourceSupplier) {
        return Optional.ofNullable(processResult)
            .map(pr -> {
                // A value-less result gives null and no execution link.
                if(pr.getValue() == null) {
                    log.warn("Process with id={} resulted without a value.  Likely should have thrown an exception.", pr.getProcessId());
                    return null;
                }
                return relink(pr.getProcessId(), resourceSupplier.apply(pr.getValue()));
            })
            .orElse(null);
    }

    /**
     * TODO this method should use the getter since it's possible that the resource id is not the same type as the process entityId.
     *
     * @param processId id of the process that yielded in the creation of/change to the resource
     * @param resource current state of the resource
     * @param <R> resource type
     * @return wrapped entity model containing the execution/status link and the resource.
     */
    public static <R> EntityModel<R> relink(UUID processId, R resource) {
        // The execution link is added only when the resolver finds an execution for processId.
        return Optional.ofNullable(HalUtil.relink(resource))
            .map(entityModel -> {
                executionResolver.apply(processId)
                    .ifPresent(processExecution -> {
                        entityModel.add(linkTo(WebMvcLinkBuilder.methodOn(ExecutionsController.class).getExecution(processExecution.getId()))
                            .withRel("execution")
                            .withTitle(processExecution.getName())
                            .withProfile("meta")
                            .expand());
                    });

                return entityModel;
            })
            .orElse(null);
    }


    public static <R> PagedModel<EntityModel<R>> relink(Page<R> page) {
        // The self link is built before the null check, so this must run inside a servlet request
        // even when page is null. Spring's fromCurrentRequest fails without a bound request.
        final Link pageSelfLink = currentRequestLink();

        if(page == null) {
            // A null page gives an empty model carrying only the self link, with no page metadata.
            return PagedModel.empty(pageSelfLink);
        }

        // getSize is the requested size, so this is only a capacity hint. The last page may hold
        // fewer elements.
        final List<EntityModel<R>> resourceList = new ArrayList<>(page.getSize());

        // One resolver for the whole page means names are looked up once per target type for all
        // rows, not once per resource.
        final ResourceIdToNameResolver resourceIdToNameResolver = createCollectionNameResolver(page.getContent());

        // returns a PagedModel that wraps a collection of EntityModels
        page.forEach(resource -> resourceList.add(HalUtil.relink(resource, resourceIdToNameResolver)));

        return PagedModel.of(resourceList,
            new PagedModel.PageMetadata(page.getSize(), page.getNumber(), page.getTotalElements(), page.getTotalPages()),
            new Link[]{ pageSelfLink });
    }


    public static <R> CollectionModel<EntityModel<R>> relink(Collection<R> collection) {
        final Link collectionSelfLink = currentRequestLink();

        // A null collection is treated as empty, giving a model with only the self link.
        if(collection == null) {
            collection = new ArrayList<>();
        }

        final ResourceIdToNameResolver resourceIdToNameResolver = createCollectionNameResolver(collection);

        return CollectionModel.of(collection.stream()
                .map(EntityModel::of)
                .map(re -> HalUtil.relink(re.getContent(), resourceIdToNameResolver)).toList(),
            new Link[]{ collectionSelfLink });
    }

    /** unwraps the content of an entity model response; a missing body or content is reported as NO_CONTENT */
    public static <T> T parseEntityModelResponse(ResponseEntity<EntityModel<T>> response) {
        // A null response, body or content is all reported as NO_CONTENT.
        return Optional.ofNullable(response)
            .map(HttpEntity::getBody)
            .map(EntityModel::getContent)
            .orElseThrow(() -> new HttpClientErrorException(HttpStatus.NO_CONTENT));
    }

    /** unwraps the content of a paged model response; a missing body or page metadata is reported as NO_CONTENT */
    public static <T> List<T> parsePagedModelResponse(ResponseEntity<PagedModel<T>> response) {
        // response itself must not be null. A body with metadata but no items gives an empty list.
        final PagedModel<T> body = response.getBody();
        if(body != null && body.getMetadata() != null) {
            return new ArrayList<>(body.getContent());
        }

        throw new HttpClientErrorException(HttpStatus.NO_CONTENT);
    }

    /** self link of the request currently being handled */
    private static Link currentRequestLink() {
        // Uses the full current request URI, query string included.
        return new LinkFrom(ServletUriComponentsBuilder.fromCurrentRequest().build()).withSelfRel();
    }

    @SneakyThrows
    public static LocalBasicLinkBuilder linkTo(Class<?> controller) {
        final WebMvcLinkBuilder webMvcLinkBuilder = WebMvcLinkBuilder.linkTo(controller);
        // Built from the controller's class-level mapping; the affordances are carried over into
        // the new builder.
        return new LocalBasicLinkBuilder(webMvcLinkBuilder.toUriComponentsBuilder().build(), webMvcLinkBuilder.getAffordances());
    }

    /** link holding only the raw path of the invocation recorded by a methodOn proxy */
    @SneakyThrows
    public static <T> Link linkTo(T methodOn) {
        final WebMvcLinkBuilder linkBuilder = WebMvcLinkBuilder.linkTo(methodOn);
        // Keeps only the raw path, so scheme, host, port and query string are dropped and the link
        // is host-relative.
        final String uri = linkBuilder.toUri().getRawPath();
        return Link.of(uri);
    }

    /**
     * Provides generic link lookups from IDs for the {@see HalUtil.relink} methods.
     */
    @Configuration
    public static class Config {
        private final DomainResolver domainResolver;
        private final ExecutionService executionService;

        public Config(DomainResolver domainResolver, ExecutionService executionService) {
            this.domainResolver = domainResolver;
            this.executionService = executionService;
        }

        @PostConstruct
        public void init() {
            // The static hooks stay unset until this bean initialises. Before that, no execution
            // links are added and resolveResourceNames returns early, so every link title is null.
            executionResolver = executionService::getByProcessId;
            HalUtil.domainResolver = domainResolver;
        }
    }

    /**
     * Link builder over a fixed {@see UriComponents}.
     */
    private static class LinkFrom extends LinkBuilderSupport<LinkFrom> {

        private LinkFrom(UriComponents builder) {
            super(builder);
        }

        private LinkFrom(UriComponents builder, List<Affordance> affordances) {
            super(builder, affordances);
        }

        @Override
        protected LinkFrom getThis() {
            return this;
        }

        @Override
        protected LinkFrom createNewInstance(UriComponents components, List<Affordance> affordances) {
            // Derived builders such as slash() go through here, so they keep the LinkFrom type and
            // its affordances.
            return new LinkFrom(components, affordances);
        }
    }

    /**
     * Variant of {@see LinkFrom} that also provides a {@see UriComponentsBuilder} of the built URI.
     */
    public static class LocalBasicLinkBuilder extends LinkBuilderSupport<LocalBasicLinkBuilder> {

        public LocalBasicLinkBuilder(UriComponents builder) {
            super(builder);
        }

        public LocalBasicLinkBuilder(UriComponents components, List<Affordance> affordances) {
            super(components, affordances);
        }

        @Override
        protected LocalBasicLinkBuilder getThis() {
            return this;
        }

        @Override
        protected LocalBasicLinkBuilder createNewInstance(UriComponents components, List<Affordance> affordances) {
            // Keeps derived builders as LocalBasicLinkBuilder so toUriComponentsBuilder stays
            // available.
            return new LocalBasicLinkBuilder(components, affordances);
        }

        public UriComponentsBuilder toUriComponentsBuilder() {
            // Reflects the URI built so far, including any path segments added to this builder.
            return UriComponentsBuilder.fromUri(super.toUri());
        }
    }


    /**
     * Maintains a map between {id/resource} tuples and {name} strings.  Used to include the name of a relative link.
     */
    @RequiredArgsConstructor
    private static class ResourceIdToNameResolver {
        private final Map<Pair<Class<?>, UUID>, String> resourceIdsToNames = new ConcurrentHashMap<>();
        private final DomainResolver domainResolver;

        /**
         * Add a set of resource names given the map of UUIDs to resolve names for.
         * @param resourceClassToIdsMap a map of resource classes to {@see UUID}s that should match the class
         */
        public void resolveResourceNames(Map<Class<?>, Set<UUID>> resourceClassToIdsMap) {
            // Without a domain resolver no names are looked up. Only names added through
            // addResourceName will resolve.
            if(domainResolver == null) {
                log.warn("Running without a domainResolver.  Cannot lookup resources");
                return;
            }

            resourceClassToIdsMap.forEach((resourceClass, ids) -> {
                // make sure that each of the relations is valid
                if(!DomainResource.class.isAssignableFrom(resourceClass)) {
                    log.warn("Attempting to resolve a non-DomainResource: {}", resourceClass.getName());
                    return;
                }

                // A caching resolver, so repeated ids across requests need not hit the backing
                // lookup again.
                final DomainResolver.DomainResourceResolver<UUID, ?> resolver = domainResolver.getCachingResolver(resourceClass);
                if(resolver == null) {
                    log.warn("DomainResolver not found for class: {}", resourceClass.getName());
                    return;
                }

                log.trace("Looking up {} names for the {} resource", ids.size(), resourceClass.getSimpleName());

                final Map<UUID, Optional<String>> resourceNameMap = resolver.resolveNamesForIds(ids);

                // Ids whose name is absent are not stored, so their lookups return null.
                resourceNameMap.forEach((id, name) -> name.ifPresent(n -> addResourceName(resourceClass, id, n)));
            });
        }

        public void addResourceName(final Class<?> resourceClass, final UUID resourceId, final String resourceName) {
            resourceIdsToNames.put(Pair.of(resourceClass, resourceId), resourceName);
        }

        @Getter
        private final BiFunction<Class<?>, UUID, String> nameResolver = (cls, id) -> resourceIdsToNames.get(Pair.of(cls, id));
    }
}

// Replacement of the maker's auth library: the path of a resource within a domain of the auth
// service, root first, e.g. io.taltenor.management/customer:<uuid>/execution:<uuid>. A grant over a
// path covers that resource and everything below it.
package io.taltenor.auth.domainv2.ancestry;

import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class ResourceIdPath {

    private final UUID domainId;
    /** Null when only the domain id is known (see {@link #empty(UUID)}). */
    private final String domainCode;
    private final List<PathElement> elements;

    private ResourceIdPath(UUID domainId, String domainCode, List<PathElement> elements) {
        this.domainId = domainId;
        this.domainCode = domainCode;
        this.elements = List.copyOf(elements);
    }

    /** Starts a path ending at the given resource; {@code resourceId} null means any resource of that type. */
    public static Builder to(ResourceType resourceType, UUID resourceId) {
        return new Builder(resourceType, resourceId);
    }

    /** The path naming no resource: the whole domain. */
    public static ResourceIdPath empty(UUID domainId) {
        return new ResourceIdPath(domainId, null, List.of());
    }

    public UUID getDomainId() {
        return domainId;
    }

    public int getSize() {
        return elements.size();
    }

    public PathElement getPathElement(int index) {
        return elements.get(index);
    }

    /**
     * True if this (granted) path is the target path or one of its ancestors: same domain, and each of
     * its elements names the same type and resource as the target's element at that position; a null
     * resource id here stands for any resource of the type.
     */
    public boolean covers(ResourceIdPath target) {
        if (!Objects.equals(domainId, target.domainId) || elements.size() > target.elements.size()) {
            return false;
        }
        for (int i = 0; i < elements.size(); i++) {
            PathElement granted = elements.get(i);
            PathElement wanted = target.elements.get(i);
            if (!granted.getResourceType().getId().equals(wanted.getResourceType().getId())) {
                return false;
            }
            if (granted.getResourceId() != null && !granted.getResourceId().equals(wanted.getResourceId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the string form written by {@link #toString()}: {@code <domainCode>[/<typeCode>:<uuid|*>]...}
     * (the first part may also be the domain id). Unknown domains or types throw IllegalArgumentException.
     */
    public static ResourceIdPath parse(String text,
                                       Function<String, Optional<Domain>> domainByCode,
                                       BiFunction<String, UUID, Optional<ResourceType>> typeByCodeAndDomainId) {
        String[] parts = text.trim().split("/");
        Domain domain = isUuid(parts[0])
                ? Domain.builder().id(UUID.fromString(parts[0])).build()
                : domainByCode.apply(parts[0]).orElseThrow(() -> new IllegalArgumentException("Unknown domain in path: " + text));
        List<PathElement> elements = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].lastIndexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("Path element without ':' in path: " + text);
            }
            String typeCode = parts[i].substring(0, colon);
            String id = parts[i].substring(colon + 1);
            ResourceType type = typeByCodeAndDomainId.apply(typeCode, domain.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown resource type '" + typeCode + "' in path: " + text));
            elements.add(new PathElement(type, "*".equals(id) ? null : UUID.fromString(id)));
        }
        return new ResourceIdPath(domain.getId(), domain.getCode(), elements);
    }

    private static boolean isUuid(String s) {
        try {
            UUID.fromString(s);
            return s.length() == 36;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceIdPath other && Objects.equals(domainId, other.domainId) && elements.equals(other.elements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainId, elements);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(domainCode != null ? domainCode : String.valueOf(domainId));
        elements.forEach(e -> sb.append('/').append(e));
        return sb.toString();
    }

    /** One step of a path: a resource type and the id of a resource of that type (null = any). */
    public static final class PathElement {
        private final ResourceType resourceType;
        private final UUID resourceId;

        PathElement(ResourceType resourceType, UUID resourceId) {
            this.resourceType = Objects.requireNonNull(resourceType, "resourceType");
            this.resourceId = resourceId;
        }

        public ResourceType getResourceType() {
            return resourceType;
        }

        public UUID getResourceId() {
            return resourceId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PathElement other && Objects.equals(resourceType.getId(), other.resourceType.getId())
                    && Objects.equals(resourceId, other.resourceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(resourceType.getId(), resourceId);
        }

        @Override
        public String toString() {
            return resourceType.getCode() + ":" + (resourceId == null ? "*" : resourceId);
        }
    }

    /** Builds a path from its last element towards the root. */
    public static final class Builder {
        private final LinkedList<PathElement> elements = new LinkedList<>();

        private Builder(ResourceType resourceType, UUID resourceId) {
            elements.add(new PathElement(resourceType, resourceId));
        }

        /** Puts the parent resource in front of the elements so far. */
        public Builder withParent(ResourceType parentType, UUID parentId) {
            elements.addFirst(new PathElement(parentType, parentId));
            return this;
        }

        public ResourceIdPath build() {
            ResourceType root = elements.getFirst().getResourceType();
            return new ResourceIdPath(root.getDomainId(), root.getDomainCode(), elements);
        }
    }
}

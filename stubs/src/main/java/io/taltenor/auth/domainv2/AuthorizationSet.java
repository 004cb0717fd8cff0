// Replacement of the maker's auth library: what one caller may do, read from the "authorizations"
// claim of its token: the resource types of the auth service and the caller's grants, each a
// (domain, resource type, action) over a resource path.
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class AuthorizationSet {

    /**
     * The token claim: {@code {"domains":[{id,code}], "resourceTypes":[{id,code,domainId,domainCode,parent}],
     * "grants":[{domainCode,resourceTypeCode,action,path}]}}, path in the form of ResourceIdPath#toString.
     */
    public record Claim(List<Domain> domains, List<ResourceType> resourceTypes, List<Grant> grants) {
    }

    public record Grant(String domainCode, String resourceTypeCode, String action, String path) {
    }

    /** The paths over which one action is granted. */
    public static final class GrantPaths {
        private final Set<ResourceIdPath> paths;

        GrantPaths(Set<ResourceIdPath> paths) {
            this.paths = Set.copyOf(paths);
        }

        public boolean isEmpty() {
            return paths.isEmpty();
        }

        public Set<ResourceIdPath> getPaths() {
            return paths;
        }
    }

    private final Map<String, ResourceType> resourceTypes = new HashMap<>();
    private final Map<String, Set<ResourceIdPath>> grantPaths = new HashMap<>();

    public AuthorizationSet(Claim claim) {
        List<Domain> domains = claim == null || claim.domains() == null ? List.of() : claim.domains();
        if (claim != null && claim.resourceTypes() != null) {
            claim.resourceTypes().forEach(rt -> resourceTypes.put(getResourceTypeKey(rt.getDomainCode(), rt.getCode()), rt));
        }
        if (claim != null && claim.grants() != null) {
            for (Grant grant : claim.grants()) {
                ResourceIdPath path = ResourceIdPath.parse(grant.path(),
                        code -> domains.stream().filter(d -> d.getCode().equals(code)).findFirst(),
                        (code, domainId) -> resourceTypes.values().stream()
                                .filter(rt -> rt.getCode().equals(code) && rt.getDomainId().equals(domainId)).findFirst());
                grantPaths.computeIfAbsent(grantKey(grant.domainCode(), grant.resourceTypeCode(), grant.action()), k -> new HashSet<>())
                        .add(path);
            }
        }
    }

    public static String getResourceTypeKey(String domainCode, String resourceTypeCode) {
        return domainCode + "/" + resourceTypeCode;
    }

    private static String grantKey(String domainCode, String resourceTypeCode, String action) {
        return getResourceTypeKey(domainCode, resourceTypeCode) + "#" + action;
    }

    /** The resource type under the key of {@link #getResourceTypeKey}, or null. */
    public ResourceType getResourceType(String resourceTypeKey) {
        return resourceTypes.get(resourceTypeKey);
    }

    public GrantPaths getAuthorizedGrantPaths(String domainCode, String resourceTypeCode, String actionCode) {
        return new GrantPaths(grantPaths.getOrDefault(grantKey(domainCode, resourceTypeCode, actionCode), Set.of()));
    }

    /** True if some grant of this action covers the path (is the path itself or one of its ancestors). */
    public boolean isAuthorized(String domainCode, String resourceTypeCode, String actionCode, ResourceIdPath path) {
        return getAuthorizedGrantPaths(domainCode, resourceTypeCode, actionCode).getPaths().stream()
                .anyMatch(granted -> granted.covers(path));
    }

    public boolean isAuthorized(ResourceAction action, ResourceIdPath path) {
        Optional<ResourceType> type = resourceTypes.values().stream()
                .filter(rt -> rt.getId().equals(action.getResourceTypeId())).findFirst();
        return type.isPresent() && isAuthorized(type.get().getDomainCode(), type.get().getCode(), action.getCode(), path);
    }
}

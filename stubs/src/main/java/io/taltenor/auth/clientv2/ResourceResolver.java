// Replacement of the maker's auth library: maps the application's resource classes (annotated with
// @AuthResourceType) and ids to the auth service's domains, resource types, actions and paths.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.Optional;
import java.util.UUID;

public interface ResourceResolver {

    ResourceType getResourceType(Class<?> resourceClass);

    ResourceAction getResourceAction(String actionCode, ResourceType resourceType);

    Domain resolveDomain(Class<?> resourceClass);

    /** The path of the existing resource of that class and id (parents first); empty if it does not exist. */
    Optional<ResourceIdPath> getResourcePath(Class<?> resourceClass, UUID id);
}

// Replacement of the maker's auth library: looks up domains and resource types of the auth service
// by code (implemented by AuthClientV2).
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.Optional;
import java.util.UUID;

public interface AuthEntityResolver {

    Optional<Domain> getDomain(String code);

    Optional<ResourceType> getResourceType(String code, UUID domainId);
}

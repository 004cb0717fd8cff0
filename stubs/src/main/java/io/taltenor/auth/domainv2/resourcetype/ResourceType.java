// Replacement of the maker's auth library: a resource type of the auth service, within one domain,
// with its parent type (null for a top-level type).
package io.taltenor.auth.domainv2.resourcetype;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class ResourceType {
    UUID id;
    String code;
    UUID domainId;
    String domainCode;
    ResourceType parent;
}

// Replacement of the maker's auth library: a standard role type, i.e. an authorization strategy
// ("Admin", "Read-Only") applied to one resource type.
package io.taltenor.auth.domainv2.standardroletype;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class StandardRoleType {
    UUID id;
    String authorizationStrategyName;
    UUID resourceTypeId;
}

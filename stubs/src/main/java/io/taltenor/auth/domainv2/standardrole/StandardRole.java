// Replacement of the maker's auth library: a standard role, i.e. a standard role type over one
// resource path (the path in its string form, see ResourceIdPath#toString).
package io.taltenor.auth.domainv2.standardrole;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class StandardRole {
    UUID id;
    UUID standardRoleTypeId;
    String path;
}

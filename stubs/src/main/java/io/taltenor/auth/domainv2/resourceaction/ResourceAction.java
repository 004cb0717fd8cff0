// Replacement of the maker's auth library: an action (e.g. "read") on one resource type.
package io.taltenor.auth.domainv2.resourceaction;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class ResourceAction {
    UUID id;
    String code;
    UUID resourceTypeId;
}

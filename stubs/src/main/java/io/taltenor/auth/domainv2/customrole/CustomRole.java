// Replacement of the maker's auth library: a named custom role (its actions are added separately).
package io.taltenor.auth.domainv2.customrole;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class CustomRole {
    UUID id;
    String name;
}

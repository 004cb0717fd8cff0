// Replacement of the maker's auth library: a domain of the auth service (e.g. io.taltenor.management).
package io.taltenor.auth.domainv2.domain;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class Domain {
    UUID id;
    String code;
}

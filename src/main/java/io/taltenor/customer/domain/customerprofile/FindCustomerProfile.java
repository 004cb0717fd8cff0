package io.taltenor.customer.domain.customerprofile;

import io.taltenor.customer.domain.util.Find;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Query filter for customer profiles. Names match whole and ignoring case: profile names are
 * stored in lower case, so the wanted names are lower-cased before the equality match.
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindCustomerProfile implements Find<CustomerProfile> {

    @Singular
    Set<UUID> ids;
    @Singular
    Set<String> names;

    @Override
    public Map<Object, Object> asPropertyMap() {
        var map = new LinkedHashMap<Object, Object>();
        if (Find.isPresent(ids)) {
            map.put(CustomerProfile.Fields.id, ids);
        }
        if (Find.isPresent(names)) {
            map.put(CustomerProfile.Fields.name,
                    names.stream().map(name -> name.toLowerCase(Locale.ROOT)).collect(Collectors.toSet()));
        }
        return map;
    }
}

package io.taltenor.customer.domain.softwareaccess;

import com.google.common.collect.Range;

import io.taltenor.customer.domain.util.Find;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Query filter for software accesses. A single name is matched with LIKE, several with IN. Deleted
 * ones are left out unless deleted or deletedAt asks for them.
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindSoftwareAccess implements Find<SoftwareAccess> {

    @Singular
    Set<UUID> ids;
    @Singular
    Set<String> names;
    @Singular
    Set<Range<Instant>> deletedAts;
    @Singular
    Set<Boolean> deleteds;

    @Override
    public Map<Object, Object> asPropertyMap() {
        var map = new LinkedHashMap<Object, Object>();
        if (Find.isPresent(ids)) {
            map.put(SoftwareAccess.Fields.id, ids);
        }
        if (Find.isPresent(names)) {
            map.put(SoftwareAccess.Fields.name, Find.likeOrIn(names));
        }
        map.put("deleted", Find.mergedDeleteAtEpoch(SoftwareAccess.Fields.deletedAt, deletedAts, deleteds));
        return map;
    }
}

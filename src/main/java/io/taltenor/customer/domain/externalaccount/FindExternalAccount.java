/*
 * Collects external-account filters into a property map keyed by ExternalAccount.Fields constants,
 * with one entry for each filter that is present. Filters come from one of two places. The by()
 * builder's @Singular sets are empty rather than null when unused, while BeanBuilder hands its
 * possibly null sets straight to the constructor. The deleted state is the one entry always
 * written, and it is built from deletedAts and deleteds together.
 */
package io.taltenor.customer.domain.externalaccount;

import com.google.common.collect.Range;

import io.taltenor.customer.domain.externalaccount.ExternalAccount.Fields;
import io.taltenor.customer.domain.util.Find;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.Value;

/**
 * Query filter for external accounts. A single account name is matched with LIKE, several with IN.
 * Deleted accounts are left out unless deleted or deletedAt asks for them.
 */
@Value
@Builder(builderMethodName = "by", toBuilder = true)
public class FindExternalAccount implements Find<ExternalAccount> {

    @Singular
    Set<UUID> ids;
    @Singular
    Set<UUID> softwareAccessIds;
    @Singular
    Set<ExternalAccountType> accountTypes;
    @Singular
    Set<String> accountNames;
    @Singular
    Set<UUID> createdBys;
    @Singular
    Set<Range<Instant>> createdAts;
    @Singular
    Set<Range<Instant>> updatedAts;
    @Singular
    Set<Range<Instant>> deletedAts;
    @Singular
    Set<Boolean> deleteds;

    @Override
    public Map<Object, Object> asPropertyMap() {
        var map = new LinkedHashMap<Object, Object>();
        putIfPresent(map, Fields.id, ids);
        putIfPresent(map, Fields.softwareAccessId, softwareAccessIds);
        putIfPresent(map, Fields.accountType, accountTypes);
        // The names go through Find.likeOrIn first, so the presence check is made on its result
        // rather than on the raw set.
        putIfPresent(map, Fields.accountName, Find.likeOrIn(accountNames));
        putIfPresent(map, Fields.createdBy, createdBys);
        putIfPresent(map, Fields.createdAt, createdAts);
        putIfPresent(map, Fields.updatedAt, updatedAts);
        // This entry uses the plain string key "deleted" instead of a Fields constant and skips
        // the presence check, so a filter with no deletion criteria still carries it.
        map.put("deleted", Find.mergedDeleteAtEpoch(Fields.deletedAt, deletedAts, deleteds));
        return map;
    }

    private static void putIfPresent(Map<Object, Object> map, Object key, Object value) {
        if (Find.isPresent(value)) {
            map.put(key, value);
        }
    }

    /**
     * Bound from the query parameters of the list endpoint; unset parameters stay null.
     */
    @Data
    public static class BeanBuilder {
        Set<UUID> id;
        Set<UUID> softwareAccessId;
        Set<ExternalAccountType> accountType;
        Set<String> accountName;
        Set<UUID> createdBy;
        Set<Range<Instant>> createdAt;
        Set<Range<Instant>> updatedAt;
        Set<Range<Instant>> deletedAt;
        Set<Boolean> deleted;

        /**
         * The arguments follow the declaration order of FindExternalAccount's fields, and several
         * of those fields share the same Set type, so reordering fields there would still compile
         * and silently mix up the filters.
         */
        public FindExternalAccount build() {
            return new FindExternalAccount(id, softwareAccessId, accountType, accountName, createdBy, createdAt,
                    updatedAt, deletedAt, deleted);
        }
    }
}

/*
 * Extends the common Find contract so that a query object exposes its set properties as a map,
 * which is turned into a WhereClause and then into a parameterized SELECT on the table named after
 * the Find's type argument. Static helpers build the values placed into that map: LIKE versus IN
 * for strings, null for empty collections, and epoch-millisecond clauses for the deletedAt column.
 * That column stores 0 for a row that was never deleted. The inSubSelect overloads nest one Find's
 * SELECT inside another's where clause.
 */
package io.taltenor.customer.domain.util;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import io.taltenor.common.util.RangeUtil;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.core.ResolvableType;
import org.springframework.util.CollectionUtils;

public interface Find<R> extends io.taltenor.common.util.Find<R> {

    /**
     * Negates the common Find.isEmpty predicate, so whatever that predicate treats as empty counts
     * as absent.
     */
    static boolean isPresent(Object value) {
        return !io.taltenor.common.util.Find.isEmpty.test(value);
    }

    @Nullable
    static Boolean merge(final Set<Boolean> deleteds, Boolean defaultIfNone) {
        // if no directive is given, use the default
        if (deleteds == null || deleteds.isEmpty()) {
            return defaultIfNone;
        }
        // both true and false given: no restriction
        if (deleteds.size() == 2) {
            return null;
        }
        // A single element is the caller's explicit true or false directive.
        return deleteds.iterator().next();
    }

    /**
     * One value becomes a LIKE operator and several become an IN operator, so a single string can
     * carry a pattern. An empty or null collection yields null.
     */
    static Object likeOrIn(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        if (values.size() > 1) {
            return Operators.in(values);
        } else {
            return Operators.like(values.iterator().next());
        }
    }

    static <E> Collection<E> nullIfEmpty(Collection<E> in) {
        return CollectionUtils.isEmpty(in) ? null : in;
    }

    /**
     * The three-argument form maps a null ternary to null.
     */
    static <T> T ternary(@Nullable Boolean ternary, @Nullable T ifTrue, @Nullable T ifFalse) {
        return ternary(ternary, null, ifTrue, ifFalse);
    }

    static <T> T ternary(@Nullable Boolean ternary, @Nullable T ifNull, @Nullable T ifTrue, @Nullable T ifFalse) {
        if (ternary == null) {
            return ifNull;
        }
        return ternary ? ifTrue : ifFalse;
    }

    /**
     * Turns deletedAt instant ranges into epoch-millisecond ranges and returns null when no ranges
     * are given.
     */
    @Nullable
    static Set<Range<Long>> toDeletedAtEpoch(@Nullable Set<Range<Instant>> deletedAts) {
        if (deletedAts == null || deletedAts.isEmpty()) {
            return null;
        }
        return RangeUtil.normAndMin(deletedAts).stream().map(deletedAt -> {
            if (deletedAt == null) {
                return null;
            }
            // The lower end is clamped to at least 1 so the 0 "not deleted" marker never matches,
            // and missing ends are closed at 1 or Long.MAX_VALUE. For example, an unbounded (-inf,
            // t] becomes [1, t.toEpochMilli()]. Null elements left by normalisation map to null.
            return Range.range(
                    deletedAt.hasLowerBound() ? Math.max(1, deletedAt.lowerEndpoint().toEpochMilli()) : 1,
                    deletedAt.hasLowerBound() ? deletedAt.lowerBoundType() : BoundType.CLOSED,
                    deletedAt.hasUpperBound() ? deletedAt.upperEndpoint().toEpochMilli() : Long.MAX_VALUE,
                    deletedAt.hasUpperBound() ? deletedAt.upperBoundType() : BoundType.CLOSED);
        }).collect(Collectors.toSet());
    }

    @Nullable
    static Object toDeletedEpoch(boolean deletedAtsIsPresent, Set<Boolean> deleteds) {
        // a deletedAt range without a deleted directive needs no separate deleted clause
        if (deletedAtsIsPresent && (deleteds == null || deleteds.isEmpty())) {
            return null;
        }
        // 0 marks a never-deleted row
        final Boolean deleted = merge(deleteds, false);
        return ternary(deleted, Operators.gt(0), Operators.eq(0));
    }

    @Nullable
    static WhereClause mergedDeleteAtEpoch(@NonNull Enum<?> field, @Nullable Set<Range<Instant>> deleteAts, @Nullable Set<Boolean> deleted) {
        // Both clauses target the same column, so a range and a deleted directive are combined on
        // that one field.
        return FlatWhere.all(field, toDeletedAtEpoch(deleteAts), field, toDeletedEpoch(isPresent(deleteAts), deleted));
    }

    /**
     * @return a map of the resource's properties to their values
     */
    Map<Object, Object> asPropertyMap();

    /**
     * Each key becomes prefix + "." + key, so prefix "c" and key "id" give "c.id".
     * Collectors.toMap throws on a null value or on colliding keys.
     */
    default Map<Object, Object> asPropertyMap(String prefix) {
        return asPropertyMap().entrySet().stream().collect(Collectors.toMap(e -> prefix + "." + e.getKey(), Map.Entry::getValue));
    }

    default boolean isEmpty() {
        var propertiesMap = asPropertyMap();
        return propertiesMap == null || propertiesMap.isEmpty();
    }

    /**
     * Convert the properties of this Find to an equivalent WhereClause
     *
     * @return null if there are no defined clauses in this Find
     */
    default WhereClause toWhereClause() {
        var whereMap = asPropertyMap();
        if (whereMap == null || whereMap.isEmpty()) {
            return null;
        }
        // The map's iteration order decides which entry is passed first.
        Iterator<Map.Entry<Object, Object>> entryIterator = whereMap.entrySet().iterator();
        var first = entryIterator.next();
        if (!entryIterator.hasNext()) {
            return FlatWhere.column(first.getKey(), first.getValue());
        }
        // The remaining entries are flattened into alternating key and value slots. For example,
        // three entries give the first pair plus an array of 4.
        Object[] remaining = new Object[(whereMap.size() - 1) * 2];
        int i = 0;
        do {
            var entry = entryIterator.next();
            remaining[i++] = entry.getKey();
            remaining[i++] = entry.getValue();
        } while (entryIterator.hasNext());
        return FlatWhere.all(first.getKey(), first.getValue(), remaining);
    }

    default ParameterizedSqlBuilder.Select toSelect(@NonNull Enum<?> selectField) {
        return toSelect(selectField.name());
    }

    /**
     * Returns null when this Find has no properties, so callers get no SELECT instead of an
     * unrestricted one.
     */
    default ParameterizedSqlBuilder.Select toSelect(@NonNull String selectColumn) {
        var where = toWhereClause();
        if (where == null) {
            return null;
        }
        return SqlSelectBuilder.select(selectColumn).from(getTableName()).where(where);
    }

    default <F extends Find<?>> Object inSubSelect(Enum<?> field, Supplier<F> find) {
        return inSubSelect(field.name(), find);
    }

    default <F extends Find<?>> Object inSubSelect(Enum<?> field, F find) {
        return inSubSelect(field.name(), find);
    }

    default <F extends Find<?>> Object inSubSelect(String name, Supplier<F> findSupplier) {
        if (findSupplier == null) {
            return null;
        }
        // When the supplier yields null, the Find type is resolved from the supplier's generic
        // type and a NOT operator wraps a SELECT on that type's whole table.
        var rightSideFind = findSupplier.get();
        if (rightSideFind == null) {
            Class findClass = ResolvableType.forInstance(findSupplier).as(Supplier.class).getGeneric(0).as(Find.class).resolve();
            return Operators.not(SqlSelectBuilder.select(name).from(Find.getTableName(findClass)));
        }
        return findSupplier.get().toSelect(name);
    }

    default Object inSubSelect(String name, Find<?> find) {
        return find == null ? null : find.toSelect(name);
    }

    default String getTableName() {
        return getTableName(this);
    }

    static String getTableName(Find<?> find) {
        return getTableName(find.getClass());
    }

    static <F extends Find<?>> String getTableName(Class<F> findClass) {
        // The table name is the simple class name of the Find's type argument R. For example, a
        // Find<Customer> gives "Customer".
        return ResolvableType.forClass(findClass).as(Find.class).getGeneric(0).resolve().getSimpleName();
    }
}

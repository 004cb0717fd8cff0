// Replacement of the maker's SQL library: where-clauses from key/value pairs.
package io.taltenor.common.util.jdbc.sql;

import static io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder.name;
import static io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder.quote;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Key/value pairs. A key is a column (an enum constant's name or a string); when the value is a
 * {@link WhereClause} the key only labels it. The same key may come more than once.
 *
 * <p>Values: a scalar gives {@code col = ?}; a collection gives {@code col IN (...)} (ranges inside
 * it are OR'ed); a Guava {@link Range} gives bound comparisons; an {@link Operators} value its
 * operator; a {@link ParameterizedSqlBuilder.Select} gives {@code col IN (sub-select)}; a
 * {@link WhereClause} is nested. An empty collection matches nothing.
 *
 * <p>Null values: {@link #all} skips a pair whose value is null, and matches every row when all are
 * skipped. {@link #any} skips them too, but matches nothing when all are skipped. {@link #column}
 * with a null value matches nothing. So an auth restriction with nothing granted never widens what
 * a caller sees.
 */
public final class FlatWhere implements WhereClause {

    private enum Kind { ALL, ANY, COLUMN }

    private final Kind kind;
    private final Object[] pairs;

    private FlatWhere(Kind kind, Object[] pairs) {
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("Expected key/value pairs, got " + pairs.length + " arguments");
        }
        this.kind = kind;
        this.pairs = pairs;
    }

    /**
     * Every pair must hold (AND).
     */
    public static WhereClause all(Object key, Object value, Object... moreKeyValues) {
        return new FlatWhere(Kind.ALL, concat(key, value, moreKeyValues));
    }

    /**
     * At least one pair must hold (OR).
     */
    public static WhereClause any(Object key, Object value, Object... moreKeyValues) {
        return new FlatWhere(Kind.ANY, concat(key, value, moreKeyValues));
    }

    /**
     * One condition; a null value matches nothing.
     */
    public static WhereClause column(Object key, Object value) {
        return new FlatWhere(Kind.COLUMN, new Object[] { key, value });
    }

    private static Object[] concat(Object key, Object value, Object[] more) {
        Object[] pairs = new Object[2 + (more == null ? 0 : more.length)];
        pairs[0] = key;
        pairs[1] = value;
        if (more != null) {
            System.arraycopy(more, 0, pairs, 2, more.length);
        }
        return pairs;
    }

    @Override
    public String toSql(ParameterizedSqlBuilder builder) {
        List<String> terms = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value == null) {
                if (kind == Kind.COLUMN) {
                    return "FALSE";
                }
                continue;
            }
            String term = condition(quote(name(pairs[i])), value, builder);
            if (term == null) {
                // this pair holds for every row
                if (kind == Kind.ANY) {
                    return null;
                }
                continue;
            }
            terms.add(term);
        }
        if (terms.isEmpty()) {
            return kind == Kind.ANY ? "FALSE" : null;
        }
        if (terms.size() == 1) {
            return terms.get(0);
        }
        return "(" + String.join(kind == Kind.ANY ? " OR " : " AND ", terms) + ")";
    }

    /**
     * The condition for one column and value, or null when it holds for every row.
     */
    static String condition(String column, Object value, ParameterizedSqlBuilder builder) {
        if (value == null) {
            return column + " IS NULL";
        }
        if (value instanceof WhereClause where) {
            return where.toSql(builder);
        }
        if (value instanceof Operators.Operator operator) {
            return operator.toSql(column, builder);
        }
        if (value instanceof ParameterizedSqlBuilder.Select select) {
            return column + " IN (" + select.toSql(builder, false) + ")";
        }
        if (value instanceof Range<?> range) {
            return range(column, range, builder);
        }
        if (value instanceof Collection<?> values) {
            return collection(column, values, builder);
        }
        return column + " = " + builder.bind(value);
    }

    private static String collection(String column, Collection<?> values, ParameterizedSqlBuilder builder) {
        List<String> terms = new ArrayList<>();
        List<Object> scalars = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Range<?> range) {
                String term = range(column, range, builder);
                if (term == null) {
                    return null;
                }
                terms.add(term);
            } else if (value != null) {
                scalars.add(value);
            }
        }
        if (!scalars.isEmpty()) {
            terms.add(0, column + " IN (" + builder.bindList(scalars) + ")");
        }
        if (terms.isEmpty()) {
            return "FALSE";
        }
        return terms.size() == 1 ? terms.get(0) : "(" + String.join(" OR ", terms) + ")";
    }

    private static String range(String column, Range<?> range, ParameterizedSqlBuilder builder) {
        if (range.isEmpty()) {
            return "FALSE";
        }
        List<String> bounds = new ArrayList<>(2);
        if (range.hasLowerBound()) {
            bounds.add(column + (range.lowerBoundType() == BoundType.CLOSED ? " >= " : " > ") + builder.bind(range.lowerEndpoint()));
        }
        if (range.hasUpperBound()) {
            bounds.add(column + (range.upperBoundType() == BoundType.CLOSED ? " <= " : " < ") + builder.bind(range.upperEndpoint()));
        }
        if (bounds.isEmpty()) {
            return null;
        }
        return bounds.size() == 1 ? bounds.get(0) : "(" + String.join(" AND ", bounds) + ")";
    }

    @Override
    public String toString() {
        return kind + " " + toSql(new ParameterizedSqlBuilder());
    }
}

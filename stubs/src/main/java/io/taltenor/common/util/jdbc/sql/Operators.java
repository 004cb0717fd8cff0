// Replacement of the maker's SQL library: comparison operators used as values of a FlatWhere.
package io.taltenor.common.util.jdbc.sql;

import java.util.Collection;

public final class Operators {

    private Operators() {
    }

    /**
     * A comparison applied to the column of its FlatWhere pair.
     */
    public interface Operator {
        String toSql(String column, ParameterizedSqlBuilder builder);
    }

    /**
     * {@code col IN (...)}; an empty or null collection matches nothing.
     */
    public static Operator in(Collection<?> values) {
        return (column, builder) -> values == null ? "FALSE" : FlatWhere.condition(column, values, builder);
    }

    /**
     * {@code col LIKE ?}; the pattern is used as given.
     */
    public static Operator like(String pattern) {
        return (column, builder) -> pattern == null ? "FALSE" : column + " LIKE " + builder.bind(pattern);
    }

    public static Operator gt(Object value) {
        return (column, builder) -> value == null ? "FALSE" : column + " > " + builder.bind(value);
    }

    public static Operator eq(Object value) {
        return (column, builder) -> value == null ? column + " IS NULL" : column + " = " + builder.bind(value);
    }

    /**
     * The negation of a value's condition; for a sub-select, {@code col NOT IN (sub-select)}, where
     * the sub-select's nulls are left out.
     */
    public static Operator not(Object value) {
        return (column, builder) -> {
            if (value instanceof ParameterizedSqlBuilder.Select select) {
                return column + " NOT IN (" + select.toSql(builder, true) + ")";
            }
            String condition = FlatWhere.condition(column, value, builder);
            return condition == null ? "FALSE" : "NOT (" + condition + ")";
        };
    }
}

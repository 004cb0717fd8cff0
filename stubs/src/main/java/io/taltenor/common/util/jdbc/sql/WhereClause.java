// Replacement of the maker's SQL library: a condition of a WHERE clause, rendered with bound parameters.
package io.taltenor.common.util.jdbc.sql;

/**
 * A row condition. Values never enter the SQL text: they are bound through the builder.
 */
public interface WhereClause {

    /**
     * @return the SQL condition, or null when the clause sets no condition (every row matches);
     *         a clause that matches nothing renders as FALSE
     */
    String toSql(ParameterizedSqlBuilder builder);
}

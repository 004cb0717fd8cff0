// Replacement of the maker's SQL library: constant where-clauses.
package io.taltenor.common.util.jdbc.sql;

public final class LogicalWhere implements WhereClause {

    private static final LogicalWhere FALSE = new LogicalWhere("FALSE");

    private final String sql;

    private LogicalWhere(String sql) {
        this.sql = sql;
    }

    /**
     * A clause that matches no row.
     */
    public static WhereClause FALSE() {
        return FALSE;
    }

    @Override
    public String toSql(ParameterizedSqlBuilder builder) {
        return sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}

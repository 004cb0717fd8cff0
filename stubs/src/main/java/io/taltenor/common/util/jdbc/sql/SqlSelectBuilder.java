// Replacement of the maker's SQL library: start of a one-column sub-select, select(column).from(table).
package io.taltenor.common.util.jdbc.sql;

public final class SqlSelectBuilder {

    private final String column;

    private SqlSelectBuilder(String column) {
        this.column = column;
    }

    public static SqlSelectBuilder select(String column) {
        return new SqlSelectBuilder(column);
    }

    public ParameterizedSqlBuilder.Select from(String table) {
        return new ParameterizedSqlBuilder.Select(column, table, null);
    }
}

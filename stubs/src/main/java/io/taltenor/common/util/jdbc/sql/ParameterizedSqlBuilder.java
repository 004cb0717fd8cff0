// Replacement of the maker's SQL library: collects the bound values of one statement and renders sub-selects.
package io.taltenor.common.util.jdbc.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Every value of a statement is bound here as a named parameter (":p1", ":p2", ...); only quoted
 * identifiers and placeholders go into the SQL text.
 */
public class ParameterizedSqlBuilder {

    private static final ObjectMapper JSON = JsonMapper.builder().findAndAddModules().build();

    private final MapSqlParameterSource parameters = new MapSqlParameterSource();
    private int count;

    /**
     * Binds one value and returns its placeholder.
     */
    public String bind(Object value) {
        String name = "p" + (++count);
        parameters.addValue(name, toJdbc(value));
        return ":" + name;
    }

    /**
     * Binds a non-empty list of values for an IN list; the template expands it to one placeholder
     * per element.
     */
    public String bindList(Collection<?> values) {
        String name = "p" + (++count);
        parameters.addValue(name, values.stream().map(ParameterizedSqlBuilder::toJdbc).toList());
        return ":" + name;
    }

    public SqlParameterSource getParameters() {
        return parameters;
    }

    /**
     * A column or table name as a quoted identifier: names keep their camelCase, and a dotted name
     * becomes a qualified one ("c.id" gives "c"."id").
     */
    public static String quote(String identifier) {
        StringBuilder quoted = new StringBuilder();
        for (String part : identifier.split("\\.", -1)) {
            if (!quoted.isEmpty()) {
                quoted.append('.');
            }
            quoted.append('"').append(part.replace("\"", "\"\"")).append('"');
        }
        return quoted.toString();
    }

    /**
     * The name of a key: an enum constant's name, otherwise its text.
     */
    public static String name(Object key) {
        return key instanceof Enum<?> e ? e.name() : String.valueOf(key);
    }

    /**
     * A value as the JDBC driver takes it. Suppliers are unwrapped, enums bind their name, instants
     * bind as UTC timestamps, and maps, lists and other objects bind as JSON.
     */
    public static Object toJdbc(Object value) {
        while (value instanceof Supplier<?> supplier) {
            value = supplier.get();
        }
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof UUID
                || value instanceof String || value instanceof java.util.Date || value instanceof byte[]
                || value instanceof SqlParameterValue) {
            return value;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Instant instant) {
            return instant.atOffset(ZoneOffset.UTC);
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Temporal) {
            return value;
        }
        try {
            return new SqlParameterValue(Types.OTHER, JSON.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot bind " + value.getClass().getName() + " as JSON", e);
        }
    }

    /**
     * A one-column select, SELECT "column" FROM "table" [WHERE ...], used as a value of a where
     * clause: the column then must be IN its result.
     */
    public static final class Select {

        private final String column;
        private final String table;
        private final WhereClause where;

        Select(String column, String table, WhereClause where) {
            this.column = column;
            this.table = table;
            this.where = where;
        }

        public Select where(WhereClause where) {
            return new Select(column, table, where);
        }

        /**
         * @param nonNullOnly leave out rows whose selected column is null (for NOT IN, which a null
         *                    would make match nothing)
         */
        public String toSql(ParameterizedSqlBuilder builder, boolean nonNullOnly) {
            String condition = where == null ? null : where.toSql(builder);
            if (nonNullOnly) {
                String notNull = quote(column) + " IS NOT NULL";
                condition = condition == null ? notNull : "(" + condition + ") AND " + notNull;
            }
            return "SELECT " + quote(column) + " FROM " + quote(table) + (condition == null ? "" : " WHERE " + condition);
        }

        @Override
        public String toString() {
            return toSql(new ParameterizedSqlBuilder(), false);
        }
    }
}

// Replacement of the maker's SQL library: CRUD for one entity table over Spring's JDBC templates.
package io.taltenor.common.util.jdbc;

import static io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder.name;
import static io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder.quote;

import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.support.PageableExecutionUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Statements run through a {@link NamedParameterJdbcTemplate} on the given DataSource, so they join
 * the caller's Spring transaction. Every value is a bound parameter; table and column names are
 * quoted identifiers (the entity's simple name and its camelCase property names).
 */
public class CommonBeanRepository<T, ID> {

    private final NamedParameterJdbcTemplate jdbc;
    private final OrmMetadata<T> metadata;
    private final RowMapper<T> rowMapper;
    private RetryTemplate sqlRetryTemplate;

    public CommonBeanRepository(DataSource dataSource, OrmMetadata<T> metadata, RowMapper<T> rowMapper) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.metadata = metadata;
        this.rowMapper = rowMapper;
    }

    public CommonBeanRepository(DataSource dataSource, Class<T> entityClass) {
        this(dataSource, OrmMetadata.fromConstructor(entityClass), BeanConstructorRowMapper.from(entityClass));
    }

    /**
     * Statements that run outside a transaction are retried with this template (deadlocks, lock
     * failures); inside a transaction a failed statement has aborted it, so they run once.
     */
    public void setSqlRetryTemplate(RetryTemplate sqlRetryTemplate) {
        this.sqlRetryTemplate = sqlRetryTemplate;
    }

    public Optional<T> getById(ID id) {
        return byId(id);
    }

    private Optional<T> byId(Object id) {
        var sql = new ParameterizedSqlBuilder();
        String where = quote(metadata.getIdProperty()) + " = " + sql.bind(id);
        return query(selectFrom() + " WHERE " + where, sql).stream().findFirst();
    }

    /**
     * Every row the clause matches; a null clause matches every row.
     */
    public Set<T> find(WhereClause where) {
        var sql = new ParameterizedSqlBuilder();
        return new LinkedHashSet<>(query(selectFrom() + where(where, sql), sql));
    }

    /**
     * One page of the matching rows, ordered by the pageable's sort (property names are column
     * names), then by id so pages do not overlap.
     */
    public Page<T> find(WhereClause where, Pageable pageable) {
        Pageable page = pageable == null ? Pageable.unpaged() : pageable;
        var sql = new ParameterizedSqlBuilder();
        String whereSql = where(where, sql);
        StringBuilder select = new StringBuilder(selectFrom()).append(whereSql).append(orderBy(page.getSort()));
        if (page.isPaged()) {
            select.append(" LIMIT ").append(sql.bind(page.getPageSize())).append(" OFFSET ").append(sql.bind(page.getOffset()));
        }
        List<T> content = query(select.toString(), sql);
        return PageableExecutionUtils.getPage(content, page, () -> count(where));
    }

    public long count(WhereClause where) {
        var sql = new ParameterizedSqlBuilder();
        String select = "SELECT count(*) FROM " + quote(metadata.getTable()) + where(where, sql);
        Long count = run(() -> jdbc.queryForObject(select, sql.getParameters(), Long.class));
        return count == null ? 0 : count;
    }

    /**
     * Inserts one row from field/value pairs (keys are enum constants or column names) and returns
     * it as stored. Null values are left out, so the column takes its default.
     */
    public T create(Object... fieldValuePairs) {
        var sql = new ParameterizedSqlBuilder();
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        forEachPair(fieldValuePairs, (column, value) -> {
            if (value != null) {
                columns.add(column);
                values.add(sql.bind(value));
            }
        });
        String insert = "INSERT INTO " + quote(metadata.getTable()) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", values) + ") RETURNING *";
        return single(query(insert, sql));
    }

    /**
     * Updates the entity's row (found by its id) and returns it as stored. A null value leaves its
     * column unchanged; a {@link Supplier} value is unwrapped, and a null from it clears the column.
     * An entity with an updatedAt property gets it set to now() unless it is given.
     */
    public T updateOne(T entity, Object... fieldValuePairs) {
        var sql = new ParameterizedSqlBuilder();
        List<String> assignments = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        forEachPair(fieldValuePairs, (column, value) -> {
            columns.add(column);
            if (value != null) {
                // bind unwraps a Supplier, whose result may be null
                assignments.add(column + " = " + sql.bind(value));
            }
        });
        Object id = metadata.getId(entity);
        if (assignments.isEmpty()) {
            return byId(id).orElseThrow(() -> new IncorrectResultSizeDataAccessException(1, 0));
        }
        String updatedAt = quote("updatedAt");
        if (metadata.getProperties().contains("updatedAt") && !columns.contains(updatedAt)) {
            assignments.add(updatedAt + " = now()");
        }
        String update = "UPDATE " + quote(metadata.getTable()) + " SET " + String.join(", ", assignments)
                + " WHERE " + quote(metadata.getIdProperty()) + " = " + sql.bind(id) + " RETURNING *";
        return single(query(update, sql));
    }

    /**
     * The matching rows, locked until the caller's transaction ends.
     */
    public List<T> selectForUpdate(WhereClause where) {
        var sql = new ParameterizedSqlBuilder();
        return query(selectFrom() + where(where, sql) + " FOR UPDATE", sql);
    }

    /**
     * The matching rows that no other transaction holds, locked until the caller's transaction ends.
     */
    public List<T> selectForUpdateSkipLocked(WhereClause where) {
        var sql = new ParameterizedSqlBuilder();
        return query(selectFrom() + where(where, sql) + " FOR UPDATE SKIP LOCKED", sql);
    }

    private String selectFrom() {
        return "SELECT * FROM " + quote(metadata.getTable());
    }

    private static String where(WhereClause where, ParameterizedSqlBuilder sql) {
        String condition = where == null ? null : where.toSql(sql);
        return condition == null ? "" : " WHERE " + condition;
    }

    private String orderBy(Sort sort) {
        List<String> orders = new ArrayList<>();
        boolean byId = false;
        for (Sort.Order order : sort) {
            String column = quote(order.getProperty());
            byId |= order.getProperty().equals(metadata.getIdProperty());
            orders.add((order.isIgnoreCase() ? "lower(" + column + ")" : column) + (order.isAscending() ? " ASC" : " DESC")
                    + switch (order.getNullHandling()) {
                        case NULLS_FIRST -> " NULLS FIRST";
                        case NULLS_LAST -> " NULLS LAST";
                        default -> "";
                    });
        }
        if (!byId) {
            orders.add(quote(metadata.getIdProperty()));
        }
        return " ORDER BY " + String.join(", ", orders);
    }

    private List<T> query(String statement, ParameterizedSqlBuilder sql) {
        return run(() -> jdbc.query(statement, sql.getParameters(), rowMapper));
    }

    private <R> R run(Supplier<R> statement) {
        if (sqlRetryTemplate == null || TransactionSynchronizationManager.isActualTransactionActive()) {
            return statement.get();
        }
        return sqlRetryTemplate.execute(context -> statement.get());
    }

    private static <T> T single(List<T> rows) {
        if (rows.size() != 1) {
            throw new IncorrectResultSizeDataAccessException(1, rows.size());
        }
        return rows.get(0);
    }

    private static void forEachPair(Object[] pairs, BiConsumer<String, Object> action) {
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("Expected field/value pairs, got " + pairs.length + " arguments");
        }
        for (int i = 0; i < pairs.length; i += 2) {
            action.accept(quote(name(pairs[i])), pairs[i + 1]);
        }
    }
}

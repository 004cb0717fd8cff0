/*
 * Runs CommonBeanRepository against a real PostgreSQL table shaped after the CbrProbe record. It
 * covers create and partial update, filters built from all, any, column, Operators and Guava
 * ranges, paging and sorting, null or empty constraints, and row locking. The table is recreated
 * once per class and emptied before each test, so every asserted size and count is exact.
 */
package io.taltenor.common.util.jdbc;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.any;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.Range;

import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.LogicalWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.customer.domain.util.DeletedAtConverter;
import io.taltenor.customer.domain.util.Find;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Against the local PostgreSQL (db test), on a table of its own, with the project's
 * DeletedAtConverter and Find.mergedDeleteAtEpoch as the repositories use them.
 */
class CommonBeanRepositoryTest {

    enum Kind { A, B }

    /**
     * The constant names spell the quoted camelCase column names exactly, because they serve as
     * column keys in create, updateOne and every filter.
     */
    enum Fields { id, name, kind, startAt, endAt, data, createdAt, updatedAt, deletedAt }

    /** notes is no column: it must come back null. */
    record CbrProbe(UUID id, String name, Kind kind, Instant startAt, Instant endAt, Map<String, Object> data,
            List<String> notes, Instant createdAt, Instant updatedAt, Instant deletedAt) {
    }

    static final DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
    static final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    static final Instant T0 = Instant.parse("2024-01-01T00:00:00Z");

    /**
     * The row mapper builds each row through the record's constructor. DeletedAtConverter turns
     * the bigint deletedAt into an Instant: the default 0 gives null, and a stored epoch gives
     * Instant.ofEpochMilli of it, as the first test asserts.
     */
    final CommonBeanRepository<CbrProbe, UUID> repository = new CommonBeanRepository<>(dataSource,
            OrmMetadata.fromConstructor(CbrProbe.class), BeanConstructorRowMapper.from(CbrProbe.class, new DeletedAtConverter()));

    @BeforeAll
    static void createTable() {
        jdbc.execute("DROP TABLE IF EXISTS \"CbrProbe\"");
        // Live rows hold deletedAt 0 and soft-deleted rows hold epoch milliseconds; now() fills
        // createdAt and updatedAt, so create never passes them.
        jdbc.execute("""
                CREATE TABLE "CbrProbe" ("id" uuid PRIMARY KEY, "name" text NOT NULL, "kind" text NOT NULL,
                  "startAt" timestamptz NOT NULL, "endAt" timestamptz, "data" jsonb,
                  "createdAt" timestamptz NOT NULL DEFAULT now(), "updatedAt" timestamptz NOT NULL DEFAULT now(),
                  "deletedAt" bigint NOT NULL DEFAULT 0)""");
    }

    @AfterAll
    static void dropTable() {
        jdbc.execute("DROP TABLE IF EXISTS \"CbrProbe\"");
    }

    @BeforeEach
    void clear() {
        jdbc.execute("DELETE FROM \"CbrProbe\"");
    }

    /**
     * Arguments alternate between field and value; startAt is day days after T0, and data is
     * stored as jsonb and read back as a map holding day.
     */
    CbrProbe create(String name, Kind kind, int day) {
        return repository.create(Fields.id, UUID.randomUUID(), Fields.name, name, Fields.kind, kind,
                Fields.startAt, T0.plus(day, ChronoUnit.DAYS), Fields.data, Map.of("day", day));
    }

    @Test
    void createReturnsStoredRowAndUpdateLeavesNullsAlone() {
        CbrProbe created = create("alpha", Kind.A, 1);
        assertThat(created.createdAt()).isNotNull();
        assertThat(created.deletedAt()).isNull();
        assertThat(created.notes()).isNull();
        assertThat(created.data()).containsEntry("day", 1);
        assertThat(repository.getById(created.id())).contains(created);

        Instant end = T0.plus(9, ChronoUnit.DAYS);
        // A null value leaves its column untouched, so name and startAt keep their stored values,
        // while the supplier sets endAt.
        CbrProbe updated = repository.updateOne(created, Fields.name, null, Fields.startAt, null,
                Fields.endAt, (Supplier<Instant>) () -> end);
        assertThat(updated.name()).isEqualTo("alpha");
        assertThat(updated.startAt()).isEqualTo(created.startAt());
        assertThat(updated.endAt()).isEqualTo(end);
        assertThat(updated.updatedAt()).isAfter(created.updatedAt());

        // a supplier of null clears the column; soft delete goes through the converter
        long deletedAt = Instant.now().toEpochMilli();
        CbrProbe deleted = repository.updateOne(updated, Fields.endAt, (Supplier<Instant>) () -> null, Fields.deletedAt, deletedAt);
        assertThat(deleted.endAt()).isNull();
        assertThat(deleted.deletedAt()).isEqualTo(Instant.ofEpochMilli(deletedAt));
    }

    @Test
    void findFiltersPagesAndSorts() {
        // Days 1 to 5 give n1 to n5, with kind A on odd days and B on even days; n6 is kind A but
        // soft-deleted.
        for (int day = 1; day <= 5; day++) {
            create("n" + day, day % 2 == 0 ? Kind.B : Kind.A, day);
        }
        CbrProbe gone = create("n6", Kind.A, 6);
        repository.updateOne(gone, Fields.deletedAt, Instant.now().toEpochMilli());
        // live rows only, as the project's Find builds it by default
        WhereClause live = Find.mergedDeleteAtEpoch(Fields.deletedAt, null, null);

        // The live kind A rows are n1, n3 and n5, so the total is 3, and a page of two sorted by
        // startAt descending holds n5 then n3. The null name value adds no condition.
        var page = repository.find(all("find query", live, Fields.kind, Operators.in(Set.of(Kind.A)), Fields.name, null),
                PageRequest.of(0, 2, Sort.by(Sort.Direction.DESC, "startAt")));
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(page.getContent()).extracting(CbrProbe::name).containsExactly("n5", "n3");

        // ranges, a collection of ranges, like and gt
        assertThat(repository.find(all("live", live, Fields.startAt, Range.closedOpen(T0.plus(2, ChronoUnit.DAYS), T0.plus(4, ChronoUnit.DAYS)))))
                .extracting(CbrProbe::name).containsExactlyInAnyOrder("n2", "n3");
        // Ranges in one set match either one: atMost day 1 gives n1, and greaterThan day 5 gives
        // the deleted n6, because no live filter is applied here; n5 falls on the open bound.
        assertThat(repository.find(all(Fields.startAt, Set.of(Range.atMost(T0.plus(1, ChronoUnit.DAYS)), Range.greaterThan(T0.plus(5, ChronoUnit.DAYS))))))
                .extracting(CbrProbe::name).containsExactlyInAnyOrder("n1", "n6");
        // n% matches all six names, and deletedAt greater than 0 leaves only the soft-deleted n6.
        assertThat(repository.find(all(Fields.name, Operators.like("n%"), Fields.deletedAt, Operators.gt(0))))
                .extracting(CbrProbe::name).containsExactly("n6");
        // Below 1 means deletedAt is 0, so only the five live rows are counted.
        assertThat(repository.count(all(Fields.deletedAt, Range.lessThan(1)))).isEqualTo(5);
        // A null clause applies no filter, so the deleted row is included.
        assertThat(repository.find((WhereClause) null)).hasSize(6);

        // sub-selects, and NOT IN over one
        var kindB = SqlSelectBuilder.select("id").from("CbrProbe").where(column(Fields.kind, Kind.B));
        // The select builder as value matches the ids it returns, which are the kind B rows n2 and
        // n4.
        assertThat(repository.find(column(Fields.id, kindB))).extracting(CbrProbe::name).containsExactlyInAnyOrder("n2", "n4");
        // Negating it keeps the other four rows: n1, n3, n5 and n6.
        assertThat(repository.find(all(Fields.id, Operators.not(kindB)))).hasSize(4);
    }

    @Test
    void authConstraintsWithNothingGrantedMatchNothing() {
        CbrProbe row = create("x", Kind.A, 1);
        // Null members of all are skipped, so this matches the single row.
        assertThat(repository.find(all("find query", null, "auth constraints", null))).hasSize(1);
        // A lone column with a null value matches nothing, unlike the null name pair inside all in
        // the paging test.
        assertThat(repository.find(column("id", null))).isEmpty();
        // An empty set matches nothing rather than everything, so a grant list with nothing in it
        // returns no rows.
        assertThat(repository.find(column(Fields.id, Set.of()))).isEmpty();
        assertThat(repository.find(any("id", null, "id", null))).isEmpty();
        assertThat(repository.find(all("find query", null, "auth constraints", LogicalWhere.FALSE()))).isEmpty();
        // Inside any, a null branch matches nothing but does not stop the other branch from
        // matching.
        assertThat(repository.find(any("id", Set.of(row.id()), "id", null))).hasSize(1);
    }

    @Test
    void skipLockedPassesOverRowsLockedByAnotherTransaction() {
        CbrProbe row = create("locked", Kind.A, 1);
        var tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        tx.executeWithoutResult(status -> {
            assertThat(repository.selectForUpdate(column(Fields.id, row.id()))).hasSize(1);
            // supplyAsync runs on another thread with no bound transaction, so the template starts
            // a separate one on its own connection; on this thread it would join the outer
            // transaction instead. Skip-locked then passes over the row that the outer transaction
            // holds.
            var other = CompletableFuture.supplyAsync(() -> tx.execute(s -> repository.selectForUpdateSkipLocked(column(Fields.id, row.id()))));
            assertThat(other.join()).isEmpty();
        });
        // The outer transaction has ended and released the lock, so the row is returned.
        List<CbrProbe> free = tx.execute(s -> repository.selectForUpdateSkipLocked(column(Fields.id, row.id())));
        assertThat(free).hasSize(1);
    }
}

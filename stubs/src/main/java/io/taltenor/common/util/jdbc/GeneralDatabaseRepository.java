// Replacement of the maker's SQL library: the application's general database access on its DataSource.
// The project only declares it as a bean (DataSourceConfiguration); nothing in the tree calls it.
package io.taltenor.common.util.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class GeneralDatabaseRepository {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public GeneralDatabaseRepository(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }
}

/*
 * Reads CustomerProfile rows through a generic CommonBeanRepository, built from the class's
 * constructor metadata and a constructor-based row mapper. find turns a FindCustomerProfile into a
 * where clause, and getById looks up one row by its id.
 */
package io.taltenor.customer.domain.customerprofile;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Read-only: the profile rows are shipped by schema.sql.
 */
@Repository
public class CustomerProfileRepository {

    private final CommonBeanRepository<CustomerProfile, UUID> repository;

    public CustomerProfileRepository(DataSource dataSource) {
        OrmMetadata<CustomerProfile> ormMetaData = OrmMetadata.fromConstructor(CustomerProfile.class);
        RowMapper<CustomerProfile> rowMapper = BeanConstructorRowMapper.from(CustomerProfile.class);
        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    public Set<CustomerProfile> find(FindCustomerProfile find) {
        // A null filter is passed on as a null clause, with no call to toWhereClause.
        return repository.find(FlatWhere.all("find query", find == null ? null : find.toWhereClause()));
    }

    public Optional<CustomerProfile> getById(UUID id) {
        return repository.getById(id);
    }
}

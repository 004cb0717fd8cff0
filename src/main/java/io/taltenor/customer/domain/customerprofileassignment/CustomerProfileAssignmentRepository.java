/*
 * Persists CustomerProfileAssignment rows through CommonBeanRepository. The row mapper is given a
 * DeletedAtConverter, which it uses when reading rows. findLive filters by customers, an optional
 * profile and deletedAt, and create inserts a row and then returns it as stored.
 */
package io.taltenor.customer.domain.customerprofileassignment;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.customer.domain.customerprofileassignment.CustomerProfileAssignment.Fields;
import io.taltenor.customer.domain.util.DeletedAtConverter;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CustomerProfileAssignmentRepository {

    private final CommonBeanRepository<CustomerProfileAssignment, UUID> repository;

    public CustomerProfileAssignmentRepository(DataSource dataSource) {
        OrmMetadata<CustomerProfileAssignment> ormMetaData = OrmMetadata.fromConstructor(CustomerProfileAssignment.class);
        RowMapper<CustomerProfileAssignment> rowMapper =
                BeanConstructorRowMapper.from(CustomerProfileAssignment.class, new DeletedAtConverter());
        this.repository = new CommonBeanRepository<>(dataSource, ormMetaData, rowMapper);
    }

    /**
     * The live (not deleted) rows of these customers, optionally narrowed to one profile.
     */
    public Set<CustomerProfileAssignment> findLive(Collection<UUID> customerIds, UUID customerProfileId) {
        // Live rows are the ones whose deletedAt column holds 0. A null customerProfileId leaves
        // the profile unconstrained, and findByCustomerIds relies on that.
        return repository.find(FlatWhere.all(
                Fields.customerId, customerIds,
                Fields.customerProfileId, customerProfileId,
                Fields.deletedAt, 0
        ));
    }

    @Transactional
    public CustomerProfileAssignment create(UUID customerId, UUID customerProfileId, UUID createdBy) {
        // The id is generated here so the new row can be read back by it.
        UUID id = UUID.randomUUID();
        repository.create(
                Fields.id, id,
                Fields.customerId, customerId,
                Fields.customerProfileId, customerProfileId,
                Fields.createdBy, createdBy
        );
        // Reading back returns createdAt and updatedAt, which the insert does not pass. Because
        // this runs in the same transaction as the insert, the new row is visible here. If no row
        // is found, orElseThrow throws NoSuchElementException.
        return repository.getById(id).orElseThrow();
    }
}

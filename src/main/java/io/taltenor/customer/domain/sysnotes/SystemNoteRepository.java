/*
 * Reads and writes system notes through a generic CommonBeanRepository built for the SystemNote
 * class on the given DataSource. find() turns a FindSystemNote into a WhereClause with
 * FlatWhere.all, pairing each note field with its criterion. create() inserts a note under a fresh
 * random id and reads it back.
 */
package io.taltenor.customer.domain.sysnotes;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
public class SystemNoteRepository {

    private final CommonBeanRepository<SystemNote, UUID> repository;

    public SystemNoteRepository(DataSource dataSource) throws Exception {
        this.repository = new CommonBeanRepository<>(dataSource, SystemNote.class);
    }

    public Set<SystemNote> find(FindSystemNote find) {
        return repository.find(toWhereClause(find));
    }

    /**
     * A null search yields a null clause; otherwise each empty criterion becomes null, and the two
     * text fields go through likeOrIn.
     */
    private WhereClause toWhereClause(FindSystemNote find) {
        if (find == null)
            return null;
        return FlatWhere.all(SystemNote.Fields.id, nullIfEmpty(find.getIds()),
                SystemNote.Fields.traceId, likeOrIn(find.getTraceIds()),
                SystemNote.Fields.resourceType, nullIfEmpty(find.getResourceTypes()),
                SystemNote.Fields.resourceId, nullIfEmpty(find.getResourceIds()),
                SystemNote.Fields.note, likeOrIn(find.getNotes()),
                SystemNote.Fields.triggeredByIdentityId, nullIfEmpty(find.getTriggeredByIdentityIds()));
    }

    /**
     * One value becomes a LIKE match and several become an IN list, so {"abc"} gives like("abc")
     * while {"abc", "def"} matches either value through in(...); null or empty gives null.
     */
    private Object likeOrIn(Collection<String> values) {
        if (values == null || values.isEmpty())
            return null;
        else if (values.size() > 1)
            return Operators.in(values);
        else
            return Operators.like(values.iterator().next());
    }

    private <E> Collection<E> nullIfEmpty(Collection<E> in) {
        return CollectionUtils.isEmpty(in) ? null : in;
    }

    @Transactional
    public SystemNote create(String traceId, ResourceType type, UUID resourceId, String note, UUID triggeredBy) {
        // The id is generated here so the inserted row can be read back by it in the same
        // transaction; orElseThrow throws NoSuchElementException if that read finds nothing.
        UUID id = UUID.randomUUID();
        repository.create(
                SystemNote.Fields.id, id,
                SystemNote.Fields.traceId, traceId,
                SystemNote.Fields.resourceType, type,
                SystemNote.Fields.resourceId, resourceId,
                SystemNote.Fields.note, note,
                SystemNote.Fields.triggeredByIdentityId, triggeredBy);
        return repository.getById(id).orElseThrow();
    }

    public Optional<SystemNote> getById(UUID id) {
        return repository.getById(id);
    }
}

/*
 * Records system notes against a resource and reads them back. addNote stamps each note with a
 * trace id taken from the injected supplier before passing it to the repository. getNotesFor
 * builds a query on resource type and id, runs it through find, and returns the matches in
 * SystemNote's natural order.
 */
package io.taltenor.customer.domain.sysnotes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

@Service
public class SystemNoteService {
    private final SystemNoteRepository repository;
    private final Supplier<String> traceIdSupplier;

    public SystemNoteService(SystemNoteRepository repository, Supplier<String> traceIdSupplier) {
        this.repository = repository;
        this.traceIdSupplier = traceIdSupplier;
    }
    
    public void addNote(ResourceType type, UUID resourceId, String note, UUID triggeredByIdentityId) {
        repository.create(traceIdSupplier.get(), type, resourceId, note, triggeredByIdentityId);
    }

    public List<SystemNote> getNotesFor(ResourceType type, UUID resourceId) {
        final var find = FindSystemNote.by().resourceType(type).resourceId(resourceId).build();
        final var notes = find(find);
        // The repository returns a Set, so the result is copied into a list before sorting; the
        // sort needs SystemNote to be Comparable.
        final var orderedNotes = new ArrayList<>(notes);
        Collections.sort(orderedNotes);
        return orderedNotes;
    }
    
    public Set<SystemNote> find(FindSystemNote find) {
        return repository.find(find);        
    }
}

/*
 * Exposes software access lookups, creation and deletion, mostly passing calls straight through to
 * SoftwareAccessRepository. Its one added behaviour is in delete, which first deletes each
 * external account that ExternalAccountService finds for the software access. It then marks the
 * software access itself deleted, all within one transactional method.
 */
package io.taltenor.customer.domain.softwareaccess;

import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.customer.domain.externalaccount.ExternalAccountService;
import io.taltenor.customer.domain.externalaccount.FindExternalAccount;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SoftwareAccessService {

    private final SoftwareAccessRepository repository;
    private final ExternalAccountService externalAccountService;

    public SoftwareAccessService(SoftwareAccessRepository repository, ExternalAccountService externalAccountService) {
        this.repository = repository;
        this.externalAccountService = externalAccountService;
    }

    public Page<SoftwareAccess> find(FindSoftwareAccess find, WhereClause authConstraints, Pageable pageable) {
        return repository.find(find, authConstraints, pageable);
    }

    public Set<SoftwareAccess> find(FindSoftwareAccess findBy) {
        return repository.find(findBy);
    }

    public Optional<SoftwareAccess> get(UUID id) {
        return repository.getById(id);
    }

    public SoftwareAccess getById(UUID id) {
        // Unlike get, a missing id is reported as a ResourceNotFoundException carrying that id.
        return get(id).orElseThrow(() -> new ResourceNotFoundException(id));
    }

    @Transactional
    public SoftwareAccess create(String name, UUID createdBy) {
        return repository.create(name, createdBy);
    }

    @Transactional
    public SoftwareAccess delete(SoftwareAccess existing, UUID deletedBy) {
        // Selects external accounts by the id of the software access being deleted.
        FindExternalAccount externalAccountFind = FindExternalAccount.by()
                .softwareAccessId(existing.getId())
                .build();
        // Each linked account is deleted with the same deletedBy, and this happens before the
        // parent record is marked deleted.
        externalAccountService.find(externalAccountFind)
                .forEach(externalAccount ->
                        externalAccountService.delete(externalAccount, deletedBy)
                );

        // Returns the updated record produced by the repository's delete.
        return repository.delete(existing, deletedBy);
    }

}

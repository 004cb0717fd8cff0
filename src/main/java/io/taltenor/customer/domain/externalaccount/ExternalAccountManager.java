/*
 * Contract for a handler that creates and destroys accounts of the one type it reports.
 */
package io.taltenor.customer.domain.externalaccount;

public interface ExternalAccountManager {
    ExternalAccountType getSupportedAccountType();

    CreateExternalAccountResponse createExternalAccount(CreateExternalAccountRequest params);

    void destroyExternalAccount(String accountId);
}

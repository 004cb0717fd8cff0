/*
 * The id and password an ExternalAccountManager returns for a newly created account.
 */
package io.taltenor.customer.domain.externalaccount;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class CreateExternalAccountResponse {
    private final String accountId;
    private final String accountPassword;
}

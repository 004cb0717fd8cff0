/*
 * Holds the account name and customer profile type that an ExternalAccountManager receives when it
 * creates an account.
 */
package io.taltenor.customer.domain.externalaccount;

import io.taltenor.customer.domain.customerprofile.CustomerProfileService;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class CreateExternalAccountRequest {
    private final String accountName;
    private final CustomerProfileService.CustomerProfileType customerProfileType;
}

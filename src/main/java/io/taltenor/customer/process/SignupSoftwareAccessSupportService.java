/*
 * Thin delegate used during signup: it creates a software access record through
 * SoftwareAccessService and then provisions external accounts against that access through
 * ExternalAccountService. The id returned by createSoftwareAccess is what
 * provisionExternalAccounts expects as softwareAccessId, so creation comes first.
 */
package io.taltenor.customer.process;

import io.taltenor.customer.domain.customerprofile.CustomerProfileService;
import io.taltenor.customer.domain.externalaccount.ExternalAccountService;
import io.taltenor.customer.domain.externalaccount.ExternalAccountType;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccessService;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SignupSoftwareAccessSupportService {

    private final SoftwareAccessService softwareAccessService;
    private final ExternalAccountService externalAccountService;

    @Autowired
    public SignupSoftwareAccessSupportService(SoftwareAccessService softwareAccessService, ExternalAccountService externalAccountService) {
        this.softwareAccessService = softwareAccessService;
        this.externalAccountService = externalAccountService;
    }

    public SoftwareAccess createSoftwareAccess(String name, UUID createdBy) {
        return softwareAccessService.create(name, createdBy);
    }

    /**
     * Provisions one account of each external type, JFROG then QUAY_IO, with the same name,
     * profile type and creator; the calls run in sequence, so an exception from the first stops
     * the second from being attempted.
     */
    public void provisionExternalAccounts(String accountName, CustomerProfileService.CustomerProfileType customerProfileType, UUID softwareAccessId, UUID createdBy) {
        externalAccountService.provisionAccount(accountName, customerProfileType, softwareAccessId, ExternalAccountType.JFROG, createdBy);
        externalAccountService.provisionAccount(accountName, customerProfileType, softwareAccessId, ExternalAccountType.QUAY_IO, createdBy);
    }

}

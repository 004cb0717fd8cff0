package io.taltenor.customer.external.billing.domain;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A billing account of the remote billing system.
 */
@Value
public class Account {

    UUID id;
    boolean active;
    BillingMode billingMode;
    Instant trialExpiresOn;

    /**
     * Not sent by billing with the account; callers attach the account's contracts through the
     * setter before returning the account as resource detail.
     */
    @NonFinal
    @Setter
    List<Contract> contract;

}

package io.taltenor.customer.external.billing.domain;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

/**
 * How an account is billed. Only SelfService is told apart here.
 */
public enum BillingMode {
    SelfService;

    /**
     * Billing knows more modes than this service tells apart; any other value reads as null, so
     * the account still reads and simply is not a SelfService one.
     */
    @JsonCreator
    public static BillingMode fromValue(String value) {
        return Arrays.stream(values()).filter(mode -> mode.name().equals(value)).findFirst().orElse(null);
    }
}

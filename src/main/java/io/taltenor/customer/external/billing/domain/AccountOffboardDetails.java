package io.taltenor.customer.external.billing.domain;

import lombok.Value;

/**
 * Answer of billing to an off-boarding request. Only logged, so no member is read.
 */
@Value
public class AccountOffboardDetails {
}

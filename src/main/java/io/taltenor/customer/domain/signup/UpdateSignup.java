/*
 * Holds new customer, network group and process ids. isEmpty marks an update where none is set.
 */
package io.taltenor.customer.domain.signup;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UpdateSignup {

    UUID customerId;
    UUID networkGroupId;
    UUID processId;

    boolean isEmpty() {
        return customerId == null && networkGroupId == null && processId == null;
    }
}

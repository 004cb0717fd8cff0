package io.taltenor.customer.domain.customer;

import io.taltenor.customer.validation.UpdateParentCustomerValidator;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@UpdateParentCustomerValidator
public class UpdateCustomer {

    /**
     * Null when not sent. A supplier giving null removes the parent; a supplier giving an id moves
     * the customer under that parent.
     */
    @Schema(description = "Id of the new parent Customer, or null to remove the parent", format = "uuid", implementation = UUID.class)
    Supplier<UUID> parentCustomerId;

    /**
     * True when no field is set, in which case CustomerService.update skips the write.
     */
    boolean isEmpty() {
        return parentCustomerId == null;
    }
}

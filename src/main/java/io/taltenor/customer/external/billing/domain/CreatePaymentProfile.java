package io.taltenor.customer.external.billing.domain;

import lombok.Value;

/**
 * Request to create a payment profile; each member is sent to billing under its own name.
 */
@Value
public class CreatePaymentProfile {

    String firstName;
    String lastName;
    String email;
    String location;
    String paymentMethod;
    String site;

}

/*
 * Holds the Base64-encoded JSON bundle of self-hosted credentials.
 */
package io.taltenor.customer.domain.externalaccount;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class SelfHostedCredentialsResponse {
    String base64Encoded;
}

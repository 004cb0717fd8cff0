package io.taltenor.customer.domain.externalaccount;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One entry of the self-hosted credentials document {"SelfHostedCredentials":[...]}.
 */
@Builder
@Value
public class SelfHostedCredential {
    /**
     * The registry, e.g. "QuayIO", "Jfrog" or "NFDemo".
     */
    String account;
    /**
     * "Account" or "Kubernetes".
     */
    String type;
    Map<String, String> secret;
}

// Replacement of the maker's auth library: authorization strategies are the names of standard role
// types ("Admin", "Read-Only"); the auth service applies them, so this side needs no beans for them.
package io.taltenor.auth.domainv2;

import org.springframework.context.annotation.Configuration;

public final class AuthorizationStrategy {

    private AuthorizationStrategy() {
    }

    /** Imported by the application's authorization configuration; registers nothing. */
    @Configuration(proxyBeanMethods = false)
    public static class AutoConfig {
    }
}

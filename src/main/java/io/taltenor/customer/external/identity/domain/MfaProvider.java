/*
 * Maps each MFA choice to its Auth0 provider name; None carries null, so getAuth0MfaProviderName
 * returns null for it.
 */
package io.taltenor.customer.external.identity.domain;

public enum MfaProvider {
	None(null),
	GoogleAuthenticator("google-authenticator");

	private final String auth0MfaProviderName;

	MfaProvider(String auth0MfaProviderName) {
		this.auth0MfaProviderName = auth0MfaProviderName;
	}

	public String getAuth0MfaProviderName() {
		return auth0MfaProviderName;
	}
}

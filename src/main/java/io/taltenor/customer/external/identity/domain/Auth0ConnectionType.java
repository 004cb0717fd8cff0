/*
 * Lists the kinds of Auth0 connection an identity provider can use.
 */
package io.taltenor.customer.external.identity.domain;

public enum Auth0ConnectionType {
	Database,
	Social,
	Enterprise,
	Passwordless;
}

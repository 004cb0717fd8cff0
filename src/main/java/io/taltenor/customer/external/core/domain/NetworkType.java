/*
 * Parses lowercase type names into constants; unknown names throw IllegalArgumentException.
 */
package io.taltenor.customer.external.core.domain;

public enum NetworkType {
    V7,
    V8,
    NONE;

    public static NetworkType fromString(final String networkType) {
        // A null input yields V7, while matching is case-sensitive, so "V7" throws.
        if (networkType == null) {
            return V7;
        }
        return switch (networkType) {
            case "v7" -> V7;
            case "v8" -> V8;
            case "none" -> NONE;
            default -> throw new IllegalArgumentException("Invalid network type: " + networkType);
        };
    }
}

package io.taltenor.customer.domain.signup;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Prefixes are read once at startup, so edits to the whitelist file take effect only after a
 * restart.
 */
@Service
/**
 * Check if provided metadata key is allowed by the whitelisted key prefixes.
 *
 * Supports efficient prefix checking for fixed keys and logical collections.
 * Does not support any kind of glob matching including any kinds of wildcards.
 */
public class MetadataFilterService {


    private final Set<String> allowedPrefixes = new HashSet<>();

    public MetadataFilterService(
            final @Value("classpath:${io.taltenor.customer.signup.metadata.whitelist.file:signup-metadata-whitelist.txt}") Resource whitelist) throws IOException {
        // The file is decoded with the JVM's default charset.
        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(whitelist.getInputStream()))) {
            // Lines are trimmed and blank lines skipped, because an empty prefix would let every
            // key through startsWith.
            reader.lines().map(String::trim).filter(s -> !s.isEmpty()).forEach(allowedPrefixes::add);
        }
    }

    public boolean isAllowed(final String metadataKey) {
        if (metadataKey == null) {
            return false;
        }
        // A case-sensitive match against any prefix, e.g. entry "utm_" allows "utm_source".
        return allowedPrefixes.stream().anyMatch(metadataKey::startsWith);
    }

}

package io.taltenor.customer.domain.util;

import java.time.Instant;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Support Customer.deletedAt values where 0 is a sentinel value for deleted=false and all other values are millisecond unix timestamps for deleted=true
 */
@Component
public class DeletedAtConverter implements Converter<Long, Instant> {

    @Override
    public Instant convert(Long deletedAt) {
        // The argument must be non-null because it is unboxed for the comparison. 0 maps to null
        // (not deleted), and any other value is epoch milliseconds, so 1500 becomes 1.5 seconds
        // after the epoch.
        return deletedAt == 0 ? null : Instant.ofEpochMilli(deletedAt);
    }
}

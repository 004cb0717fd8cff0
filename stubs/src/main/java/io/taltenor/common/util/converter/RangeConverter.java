// Replacement of the maker's util library: binds request text to Guava ranges.
package io.taltenor.common.util.converter;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.Set;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.format.FormatterRegistry;

/**
 * Converts text to a {@code Range<C>}, converting the endpoints through the registry. Syntax: an
 * optional opening bracket ({@code [} closed, {@code (} open; default closed), the lower endpoint,
 * {@code ..}, the upper endpoint, an optional closing bracket ({@code ]} or {@code )}). An empty
 * endpoint (or {@code *}) is unbounded. Text without {@code ..} is a single value.
 * Examples: {@code [2024-01-01T00:00:00Z..2024-02-01T00:00:00Z)}, {@code 2024-01-01T00:00:00Z..},
 * {@code ..5}.
 */
public class RangeConverter implements ConditionalGenericConverter {

    private static final TypeDescriptor STRING = TypeDescriptor.valueOf(String.class);

    private final FormatterRegistry registry;

    public RangeConverter(FormatterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Set.of(new ConvertiblePair(String.class, Range.class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        return conversionService().canConvert(STRING, endpointType(targetType));
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        if (source == null || source.toString().isBlank()) {
            return null;
        }
        String text = source.toString().trim();
        BoundType lowerType = BoundType.CLOSED;
        BoundType upperType = BoundType.CLOSED;
        if (text.startsWith("[") || text.startsWith("(")) {
            lowerType = text.startsWith("(") ? BoundType.OPEN : BoundType.CLOSED;
            text = text.substring(1);
        }
        if (text.endsWith("]") || text.endsWith(")")) {
            upperType = text.endsWith(")") ? BoundType.OPEN : BoundType.CLOSED;
            text = text.substring(0, text.length() - 1);
        }
        int separator = text.indexOf("..");
        if (separator < 0) {
            return Range.singleton(endpoint(text, targetType));
        }
        Comparable lower = endpoint(text.substring(0, separator), targetType);
        Comparable upper = endpoint(text.substring(separator + 2), targetType);
        if (lower == null && upper == null) {
            return Range.all();
        }
        if (lower == null) {
            return Range.upTo(upper, upperType);
        }
        if (upper == null) {
            return Range.downTo(lower, lowerType);
        }
        return Range.range(lower, lowerType, upper, upperType);
    }

    private Comparable<?> endpoint(String text, TypeDescriptor targetType) {
        String value = text.trim();
        if (value.isEmpty() || value.equals("*")) {
            return null;
        }
        return (Comparable<?>) conversionService().convert(value, STRING, endpointType(targetType));
    }

    private static TypeDescriptor endpointType(TypeDescriptor rangeType) {
        Class<?> endpoint = rangeType.getResolvableType().as(Range.class).getGeneric(0).resolve(String.class);
        return TypeDescriptor.valueOf(endpoint);
    }

    private ConversionService conversionService() {
        if (registry instanceof ConversionService conversionService) {
            return conversionService;
        }
        throw new IllegalStateException("The formatter registry is not a ConversionService");
    }
}

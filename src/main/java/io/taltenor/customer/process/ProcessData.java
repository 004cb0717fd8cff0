/*
 * Carries a list of leveled messages, each with an optional data map, plus optional raw text; both
 * records are immutable, copyable through toBuilder, and read from JSON via their Lombok builders.
 */
package io.taltenor.customer.process;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;

@Builder(toBuilder = true)
@JsonDeserialize(builder = ProcessData.ProcessDataBuilder.class)
public record ProcessData(@NonNull List<Item> details, String raw) {

    public enum Level {INFO, WARN, ERROR}

    /**
     * Wraps the varargs array as a fixed-size list backed by it, leaving raw null.
     */
    public ProcessData(@NonNull Item ... details) {
        this(Arrays.asList(details), null);
    }

    @Builder(toBuilder = true)
    @JsonDeserialize(builder = Item.ItemBuilder.class)
    public record Item(@NonNull String message, @NonNull Level level, Map<String, Object> data) {
        @JsonPOJOBuilder(withPrefix = "")
        public static class ItemBuilder {
        }
    }


    @JsonPOJOBuilder(withPrefix = "")
    public static class ProcessDataBuilder {
    }
}

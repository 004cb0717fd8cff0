// Replacement of the maker's process library: what a process step returns, and what a started process hands back.
package io.taltenor.processing;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ProcessResult<T> {

    /** RUNNING: handed back from an entry step that has not finished yet (it waits for a retry or a subprocess) */
    enum Kind { SUCCESS, SKIPPED, FAIL, RETRY, SUBPROCESS, PARALLEL, RUNNING }

    final Kind kind;
    final T value;
    final JsonNode data;
    final UUID processId;
    Duration delay;
    Supplier<? extends ProcessResult<?>> subprocess;
    Function<ProcessResult<?>, ProcessResult<?>> converter;
    Collection<?> items;

    ProcessResult(Kind kind, T value, JsonNode data, UUID processId) {
        this.kind = kind;
        this.value = value;
        this.data = data;
        this.processId = processId;
    }

    public static <T> ValueBuilder<T> value(T value) {
        return new ValueBuilder<>(value);
    }

    public static <T> ProcessResult<T> success() {
        return new ProcessResult<>(Kind.SUCCESS, null, null, null);
    }

    public static <T> ProcessResult<T> skipped() {
        return new ProcessResult<>(Kind.SKIPPED, null, null, null);
    }

    public static <T> ProcessResult<T> fail() {
        return new ProcessResult<>(Kind.FAIL, null, null, null);
    }

    /** the same step runs again after the delay */
    public static <T> ProcessResult<T> retry(Duration delay) {
        ProcessResult<T> result = new ProcessResult<>(Kind.RETRY, null, null, null);
        result.delay = delay;
        return result;
    }

    /** the step waits for the process the supplier starts, and its result passes through the converter */
    public static <T> SubprocessBuilder<T> subprocess(Supplier<? extends ProcessResult<?>> supplier) {
        return new SubprocessBuilder<>(supplier);
    }

    /** the next step runs once per item (its @CollectionArg), then the step after it runs once */
    public static <T> ParallelBuilder<T> parallel(Collection<T> items) {
        return new ParallelBuilder<>(items);
    }

    public T getValue() {
        return value;
    }

    public UUID getProcessId() {
        return processId;
    }

    public boolean isSuccessful() {
        return kind == Kind.SUCCESS || kind == Kind.SKIPPED;
    }

    public static final class ValueBuilder<T> {
        private final T value;
        private JsonNode data;

        private ValueBuilder(T value) {
            this.value = value;
        }

        public ValueBuilder<T> data(JsonNode data) {
            this.data = data;
            return this;
        }

        public ProcessResult<T> success() {
            return new ProcessResult<>(Kind.SUCCESS, value, data, null);
        }

        @SuppressWarnings("unchecked")
        public <R> ProcessResult<R> skipped() {
            return new ProcessResult<>(Kind.SKIPPED, (R) value, data, null);
        }
    }

    public static final class SubprocessBuilder<T> {
        private final Supplier<? extends ProcessResult<?>> supplier;
        private Function<ProcessResult<?>, ProcessResult<?>> converter;

        private SubprocessBuilder(Supplier<? extends ProcessResult<?>> supplier) {
            this.supplier = supplier;
        }

        public SubprocessBuilder<T> converter(Function<ProcessResult<?>, ProcessResult<?>> converter) {
            this.converter = converter;
            return this;
        }

        public <R> ProcessResult<R> build() {
            ProcessResult<R> result = new ProcessResult<>(Kind.SUBPROCESS, null, null, null);
            result.subprocess = supplier;
            result.converter = converter;
            return result;
        }
    }

    public static final class ParallelBuilder<T> {
        private final Collection<T> items;

        private ParallelBuilder(Collection<T> items) {
            this.items = items;
        }

        public ProcessResult<T> build() {
            ProcessResult<T> result = new ProcessResult<>(Kind.PARALLEL, null, null, null);
            result.items = items == null ? List.of() : new ArrayList<>(items);
            return result;
        }
    }
}

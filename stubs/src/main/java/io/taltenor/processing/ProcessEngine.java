// Replacement of the maker's process library: runs @Process beans step by step and keeps their records in memory.
package io.taltenor.processing;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.ResultArg;
import io.taltenor.processing.stereotypes.Step;
import io.taltenor.processing.tracking.ProcessListener;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.Status;
import io.taltenor.processing.tracking.StepRecord;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.task.support.ContextPropagatingTaskDecorator;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * The public entry step runs on the caller's thread; every later step runs on the engine's
 * scheduler, following @Next. Step, handler and metadata methods are invoked on the bean itself,
 * never on its proxy.
 */
@Slf4j
public class ProcessEngine implements DisposableBean {

    /** collects the process a subprocess supplier starts on this thread */
    private static final ThreadLocal<List<Run>> SUBPROCESS_SINK = new ThreadLocal<>();

    private final ObjectProvider<ProcessListener> listeners;
    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    private final Map<UUID, ProcessRecord> processRecords = new ConcurrentHashMap<>();
    private final Map<UUID, StepRecord> stepRecords = new ConcurrentHashMap<>();
    private final ExpressionParser parser = new SpelExpressionParser();
    private final TemplateParserContext template = new TemplateParserContext("{{", "}}");

    public ProcessEngine(ObjectProvider<ProcessListener> listeners, int threads) {
        this.listeners = listeners;
        scheduler.setPoolSize(threads);
        scheduler.setThreadNamePrefix("process-");
        scheduler.setDaemon(true);
        scheduler.setTaskDecorator(new ContextPropagatingTaskDecorator());
        scheduler.initialize();
    }

    public Optional<ProcessRecord> getProcessRecord(UUID processId) {
        return Optional.ofNullable(processRecords.get(processId));
    }

    public Optional<StepRecord> getStepRecord(UUID stepId) {
        return Optional.ofNullable(stepRecords.get(stepId));
    }

    @Override
    public void destroy() {
        scheduler.shutdown();
    }

    /** Runs around a call of a process bean's public entry step. */
    public Object start(MethodInvocation invocation) throws Throwable {
        Method entry = invocation.getMethod();
        Run run = new Run(invocation.getThis(), invocation.getArguments());
        List<Run> sink = SUBPROCESS_SINK.get();
        if (sink != null) {
            sink.add(run);
            SUBPROCESS_SINK.remove();
        }
        Process process = run.type.getAnnotation(Process.class);
        ProcessRecord record = run.record;
        record.setId(UUID.randomUUID());
        record.setName(process.value());
        record.setDescription(describe(process.description(), process.value(), run.context(), null));
        record.setStatus(Status.RUNNING);
        record.setStartedAt(Instant.now());
        processRecords.put(record.getId(), record);
        try {
            JsonNode metadata = metadata(run);
            listeners.orderedStream().forEach(listener -> listener.processStarted(record, metadata));
        } catch (RuntimeException e) {
            record.setStatus(Status.FAILED);
            record.setFinishedAt(Instant.now());
            throw e;
        }

        StepRecord step = newStep(entry);
        record.getStepIds().add(step.getId());
        CompletableFuture<ProcessResult<?>> outcome = new CompletableFuture<>();
        outcome.whenComplete((result, error) -> afterStep(run, entry, step, result, error));
        attempt(run, entry, step, null, null, outcome);
        if (outcome.isCompletedExceptionally()) {
            try {
                outcome.join();
            } catch (CompletionException e) {
                throw e.getCause();
            }
        }
        ProcessResult<?> result = outcome.getNow(null);
        return result == null
            ? new ProcessResult<>(ProcessResult.Kind.RUNNING, null, null, record.getId())
            : new ProcessResult<>(result.kind, result.value, result.data, record.getId());
    }

    /** Runs one attempt of a step; a retry schedules the next attempt, and outcome completes once the step is done. */
    private void attempt(Run run, Method step, StepRecord record, Object item, Object previous, CompletableFuture<ProcessResult<?>> outcome) {
        try {
            if (record.getStartedAt() == null) {
                record.setStartedAt(Instant.now());
                record.setDescription(describe(step.getAnnotation(Step.class).description(), null, run.context(), item));
            }
            record.setAttempts(record.getAttempts() + 1);
            record.setStatus(Status.RUNNING);
            Object returned = invoke(run.target, step, arguments(run, step, item, previous, null));
            ProcessResult<?> result = returned instanceof ProcessResult<?> r ? r : ProcessResult.success();
            switch (result.kind) {
                case RETRY -> {
                    record.setStatus(Status.WAITING);
                    scheduler.schedule(() -> attempt(run, step, record, item, previous, outcome), Instant.now().plus(result.delay));
                }
                case SUBPROCESS -> waitForSubprocess(result, record, outcome);
                default -> stepEnded(record, result, outcome);
            }
        } catch (Throwable e) {
            stepFailed(record, e, outcome);
        }
    }

    /** Starts the subprocess through its supplier and ends the step, through the converter, once the whole subprocess has ended. */
    private void waitForSubprocess(ProcessResult<?> result, StepRecord record, CompletableFuture<ProcessResult<?>> outcome) {
        List<Run> started = new ArrayList<>(1);
        SUBPROCESS_SINK.set(started);
        ProcessResult<?> first;
        try {
            first = result.subprocess.get();
        } finally {
            SUBPROCESS_SINK.remove();
        }
        CompletableFuture<ProcessResult<?>> child = started.isEmpty()
            ? CompletableFuture.completedFuture(first)
            : started.get(0).done;
        record.setSubprocessId(started.isEmpty() ? null : started.get(0).record.getId());
        child.whenComplete((childResult, error) -> {
            try {
                if (error != null) {
                    throw error;
                }
                ProcessResult<?> converted = result.converter == null ? childResult : result.converter.apply(childResult);
                stepEnded(record, converted == null ? ProcessResult.success() : converted, outcome);
            } catch (Throwable e) {
                stepFailed(record, e, outcome);
            }
        });
    }

    private void stepEnded(StepRecord record, ProcessResult<?> result, CompletableFuture<ProcessResult<?>> outcome) {
        record.setValue(result.value);
        record.setData(result.data);
        record.setStatus(switch (result.kind) {
            case SKIPPED -> Status.SKIPPED;
            case FAIL -> Status.FAILED;
            default -> Status.SUCCESS;
        });
        record.setFinishedAt(Instant.now());
        outcome.complete(result);
    }

    private void stepFailed(StepRecord record, Throwable error, CompletableFuture<ProcessResult<?>> outcome) {
        record.setStatus(Status.FAILED);
        record.setError(String.valueOf(error.getMessage()));
        record.setFinishedAt(Instant.now());
        outcome.completeExceptionally(error);
    }

    /** Decides what follows a finished step: failure, a parallel fan-out, the @Next step, or the end. */
    private void afterStep(Run run, Method step, StepRecord record, ProcessResult<?> result, Throwable error) {
        try {
            if (error != null) {
                failed(run, error);
                return;
            }
            if (run.record.getStepIds().get(0).equals(record.getId())) {
                run.value = result.value;
            }
            if (step.getAnnotation(Step.class).updatesMetadata()) {
                JsonNode metadata = metadata(run);
                notifyListeners(listener -> listener.metadataChanged(run.record, metadata));
            }
            if (result.kind == ProcessResult.Kind.FAIL) {
                finish(run, false);
            } else if (result.kind == ProcessResult.Kind.PARALLEL) {
                fanOut(run, next(run, step), record, result.items);
            } else {
                proceed(run, next(run, step), result.value);
            }
        } catch (RuntimeException e) {
            failed(run, e);
        }
    }

    /** Runs the branch step once per item, concurrently; when every branch has ended the branch step's @Next runs once. */
    private void fanOut(Run run, Method branch, StepRecord parallelStep, Collection<?> items) {
        if (branch == null) {
            finish(run, true);
            return;
        }
        List<CompletableFuture<ProcessResult<?>>> branches = new ArrayList<>();
        for (Object item : items) {
            StepRecord record = newStep(branch);
            parallelStep.getParallelIds().add(record.getId());
            CompletableFuture<ProcessResult<?>> outcome = new CompletableFuture<>();
            branches.add(outcome);
            scheduler.execute(() -> attempt(run, branch, record, item, null, outcome));
        }
        CompletableFuture.allOf(branches.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) -> {
            if (error != null) {
                failed(run, error);
            } else if (branches.stream().anyMatch(outcome -> outcome.join().kind == ProcessResult.Kind.FAIL)) {
                finish(run, false);
            } else {
                proceed(run, next(run, branch), null);
            }
        });
    }

    private void proceed(Run run, Method next, Object previousValue) {
        if (next == null) {
            finish(run, true);
            return;
        }
        StepRecord record = newStep(next);
        run.record.getStepIds().add(record.getId());
        CompletableFuture<ProcessResult<?>> outcome = new CompletableFuture<>();
        outcome.whenComplete((result, error) -> afterStep(run, next, record, result, error));
        scheduler.execute(() -> attempt(run, next, record, null, previousValue, outcome));
    }

    private void failed(Run run, Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        log.warn("Process {} ({}) failed", run.record.getName(), run.record.getId(), cause);
        Method handler = annotated(run.type, ExceptionHandler.class);
        if (handler != null) {
            Exception exception = cause instanceof Exception e ? e : new RuntimeException(cause);
            try {
                invoke(run.target, handler, arguments(run, handler, null, null, exception));
            } catch (Throwable e) {
                log.error("Exception handler of process {} ({}) failed", run.record.getName(), run.record.getId(), e);
            }
        }
        finish(run, false);
    }

    private void finish(Run run, boolean successful) {
        run.record.setStatus(successful ? Status.SUCCESS : Status.FAILED);
        run.record.setFinishedAt(Instant.now());
        JsonNode metadata = metadata(run);
        notifyListeners(listener -> listener.processEnded(run.record, metadata));
        run.done.complete(new ProcessResult<>(successful ? ProcessResult.Kind.SUCCESS : ProcessResult.Kind.FAIL, run.value, null, run.record.getId()));
    }

    private void notifyListeners(java.util.function.Consumer<ProcessListener> call) {
        listeners.orderedStream().forEach(listener -> {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                log.error("Process listener {} failed", listener, e);
            }
        });
    }

    private StepRecord newStep(Method method) {
        StepRecord record = new StepRecord();
        record.setId(UUID.randomUUID());
        record.setName(method.getAnnotation(Step.class).value());
        record.setStatus(Status.WAITING);
        stepRecords.put(record.getId(), record);
        return record;
    }

    private Method next(Run run, Method step) {
        Next next = step.getAnnotation(Next.class);
        if (next == null) {
            return null;
        }
        return Arrays.stream(run.type.getDeclaredMethods())
            .filter(m -> m.getName().equals(next.value()) && m.isAnnotationPresent(Step.class))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No @Step method " + next.value() + " in " + run.type.getName()));
    }

    private static Method annotated(Class<?> type, Class<? extends Annotation> annotation) {
        return Arrays.stream(type.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(annotation)).findFirst().orElse(null);
    }

    private JsonNode metadata(Run run) {
        Method method = annotated(run.type, Metadata.class);
        if (method == null) {
            return null;
        }
        try {
            return (JsonNode) invoke(run.target, method, arguments(run, method, null, null, null));
        } catch (Throwable e) {
            log.warn("Metadata of process {} ({}) could not be read", run.record.getName(), run.record.getId(), e);
            return null;
        }
    }

    /** @CollectionArg gets the branch item, @ResultArg the previous step's value, an exception parameter the error, any other parameter the first entry argument of its type. */
    private static Object[] arguments(Run run, Method method, Object item, Object previousValue, Exception error) {
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            if (parameter.isAnnotationPresent(CollectionArg.class)) {
                values[i] = item;
            } else if (parameter.isAnnotationPresent(ResultArg.class)) {
                values[i] = previousValue;
            } else if (Throwable.class.isAssignableFrom(parameter.getType())) {
                values[i] = parameter.getType().isInstance(error) ? error : null;
            } else {
                values[i] = Arrays.stream(run.args).filter(parameter.getType()::isInstance).findFirst().orElse(null);
            }
        }
        return values;
    }

    private static Object invoke(Object target, Method method, Object[] arguments) throws Throwable {
        ReflectionUtils.makeAccessible(method);
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Evaluates a {{SpEL}} template over #context and #collectionArg; falls back when there is none or it fails. */
    private String describe(String description, String fallback, Object context, Object item) {
        if (!StringUtils.hasText(description)) {
            return fallback;
        }
        try {
            StandardEvaluationContext evaluationContext = new StandardEvaluationContext();
            evaluationContext.setVariable("context", context);
            evaluationContext.setVariable("collectionArg", item);
            return parser.parseExpression(description, template).getValue(evaluationContext, String.class);
        } catch (RuntimeException e) {
            log.warn("Description '{}' could not be evaluated", description, e);
            return fallback == null ? description : fallback;
        }
    }

    /** One running process: the bean, the entry arguments (the first is the context), the entry step's value and the end. */
    private static final class Run {
        final ProcessRecord record = new ProcessRecord();
        final Object target;
        final Class<?> type;
        final Object[] args;
        final CompletableFuture<ProcessResult<?>> done = new CompletableFuture<>();
        volatile Object value;

        Run(Object target, Object[] args) {
            this.target = target;
            this.type = ClassUtils.getUserClass(target);
            this.args = args;
        }

        Object context() {
            return args.length == 0 ? null : args[0];
        }
    }
}

/*
 * Spring service that answers the "processData" meta directive for Execution and any subclass of
 * it. For each response wrapper passed to handle, it asks ExecutionService for that execution's
 * process data and hands the result to the supplied meta injector, which attaches it to the same
 * wrapper.
 */
package io.taltenor.customer.domain.execution;

import io.taltenor.common.util.view.meta.MetaDirectiveHandler;
import io.taltenor.common.util.view.meta.MetaDirectiveProcessingMessages;
import io.taltenor.common.util.view.meta.MetaDirectiveResponseWrapper;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ExecutionProcessDataMDH implements MetaDirectiveHandler<Execution, ExecutionProcessData> {

    private final ExecutionService executionService;

    @Autowired
    public ExecutionProcessDataMDH(ExecutionService executionService) {
        this.executionService = executionService;
    }

    @Override
    public String getMetaDirectiveName() {
        return "processData";
    }

    @Override
    public boolean handles(Class<? extends Execution> resourceType) {
        // isAssignableFrom accepts Execution itself and every subclass, so handle may receive a
        // narrower T.
        return Execution.class.isAssignableFrom(resourceType);
    }

    @Override
    public <T extends Execution> void handle(
        Class<T> resourceType,
        ExecutionProcessData args,
        List<MetaDirectiveResponseWrapper<T>> resources,
        BiFunction<String, MetaDirectiveResponseWrapper<T>, Optional<Object>> readPrerequisite,
        BiConsumer<Object, MetaDirectiveResponseWrapper<T>> metaInjector,
        MetaDirectiveProcessingMessages requestMessaging)
    {
        // An empty resources list does nothing; each wrapper causes one service lookup.
        resources
            .forEach(
                responseWrapper -> {
                    Optional<ExecutionProcessData> executionProcessData = executionService.getExecutionProcessData(responseWrapper.getResource());
                    // The Optional itself is injected, not unwrapped, so an execution without
                    // process data still receives an empty Optional.
                    metaInjector.accept(executionProcessData, responseWrapper);
                }
            )
        ;
    }
}

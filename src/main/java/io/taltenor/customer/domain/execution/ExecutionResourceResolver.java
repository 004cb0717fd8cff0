/*
 * Lets the view layer's domain resolver look up an Execution by id and apply a caller-supplied
 * accessor to it. An empty Optional results when no execution has the id, or, in the named
 * variant, when its name differs.
 */
package io.taltenor.customer.domain.execution;

import io.taltenor.common.util.view.DomainResolver;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExecutionResourceResolver implements DomainResolver.DomainResourceResolver<UUID, Execution> {
    private final ExecutionRepository repository;

    @Autowired
    public ExecutionResourceResolver(final ExecutionRepository repository) {
        this.repository = repository;
    }

    @Override
    public Class<Execution> getDomainClass() {
        return Execution.class;
    }

    @Override
    public <T> Optional<T> resolve(final UUID executionId, final String name, Function<Execution, T> accessor) {
        // The name match is exact and case-sensitive, e.g. "Run" does not match "run"; a null name
        // throws once an execution is found, because equals is called on it.
        return repository.getById(executionId).filter(execution -> name.equals(execution.getName())).map(accessor);
    }

    @Override
    public <T> Optional<T> resolve(final UUID resourceId, Function<Execution, T> accessor) {
        return repository.getById(resourceId).map(accessor);
    }
}

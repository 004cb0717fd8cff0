// Replacement of the maker's common library: marks a resource whose links can carry names.
package io.taltenor.common.util.view;

/**
 * A resource of the domain, looked up by id through a {@link DomainResolver}.
 *
 * @param <C> the create request matching this resource
 */
public interface DomainResource<C> {

    C asCreate(DomainResolver resolver);
}

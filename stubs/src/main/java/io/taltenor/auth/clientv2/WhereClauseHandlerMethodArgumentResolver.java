// Replacement of the maker's auth library: resolves a controller parameter of type WhereClause,
// annotated with @AuthorizedFor(Resource.class), to the row restriction matching the caller's grants
// of the action (default "read") on that resource type; the application's ResourceWhereClauseResolver
// turns the granted paths into the WhereClause.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice.InvalidTokenException;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;
import java.util.UUID;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class WhereClauseHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    /** Builds the restriction for one resource class from the granted paths. */
    public interface ResourceWhereClauseResolver {
        WhereClause getWhereClause(Class<?> resourceClass, Set<ResourceIdPath> paths, UUID ownerIdentityId,
                                   Set<ResourceIdPath> ownerIdentityDynamicPaths);
    }

    /** Marks a WhereClause parameter: restrict to the resources of this class the caller holds the action on. */
    @Documented
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AuthorizedFor {
        Class<?> value();

        String action() default "read";
    }

    private final StandardResourceResolver resourceResolver;
    private final ResourceWhereClauseResolver resourceWhereClauseResolver;

    public WhereClauseHandlerMethodArgumentResolver(StandardResourceResolver resourceResolver,
                                                    ResourceWhereClauseResolver resourceWhereClauseResolver) {
        this.resourceResolver = resourceResolver;
        this.resourceWhereClauseResolver = resourceWhereClauseResolver;
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(AuthorizedFor.class)
                && WhereClause.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        AuthorizedFor authorizedFor = parameter.getParameterAnnotation(AuthorizedFor.class);
        AuthorizationContext context = AuthorizationContext.getContext();
        if (context == null) {
            throw new InvalidTokenException("No authorization context for this request");
        }
        Class<?> resourceClass = authorizedFor.value();
        Set<ResourceIdPath> paths = context.getAuthorizationSet().getAuthorizedGrantPaths(
                resourceResolver.resolveDomain(resourceClass).getCode(),
                resourceResolver.getResourceType(resourceClass).getCode(),
                authorizedFor.action()).getPaths();
        // owner-identity grants are not issued by the auth service's tokens: none are passed
        return resourceWhereClauseResolver.getWhereClause(resourceClass, paths, context.getIdentityId(), Set.of());
    }
}

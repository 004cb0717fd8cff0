// Replacement of the maker's common library: OpenAPI additions imported by @EnableOpenApi.
package io.taltenor.common.util.openapi;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springdoc.core.customizers.OperationCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;

@Configuration(proxyBeanMethods = false)
public class OpenApiConfiguration {

    private static final Map<String, String> DEFAULT_RESPONSES = new LinkedHashMap<>();

    static {
        DEFAULT_RESPONSES.put("400", "The request is not valid");
        DEFAULT_RESPONSES.put("403", "The caller is not permitted to do this");
        DEFAULT_RESPONSES.put("404", "The resource does not exist or is not visible to the caller");
    }

    @Bean
    public OperationCustomizer apiDefaultResponsesCustomizer() {
        return (operation, handlerMethod) -> {
            if (!AnnotatedElementUtils.hasAnnotation(handlerMethod.getBeanType(), ApiDefaultResponses.class)) {
                return operation;
            }
            if (operation.getResponses() == null) {
                operation.setResponses(new ApiResponses());
            }
            DEFAULT_RESPONSES.forEach((code, description) -> {
                if (!operation.getResponses().containsKey(code)) {
                    operation.getResponses().addApiResponse(code, new ApiResponse()
                            .description(description)
                            .content(new Content().addMediaType("application/problem+json",
                                    new MediaType().schema(new ObjectSchema()))));
                }
            });
            return operation;
        };
    }
}

/*
 * Sets up Spring MVC for the customer service: a ForwardedHeaderFilter registered to run early,
 * HAL JSON as the default response type, an injected resolver for where-clause handler arguments,
 * and a RangeConverter added to the formatter registry.
 */
package io.taltenor.customer.config;

import io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver;
import io.taltenor.common.util.converter.RangeConverter;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.MediaType;
import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@Slf4j
public class WebConfig implements WebMvcConfigurer {

    @Bean
    public FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter() {
        FilterRegistrationBean<ForwardedHeaderFilter> result = new FilterRegistrationBean<>();
        result.setFilter(new ForwardedHeaderFilter());
        // Order 0 places the filter ahead of filters with higher order values, so those filters
        // see the scheme, host and port taken from Forwarded and X-Forwarded headers.
        result.setOrder(0);
        return result;
    }

    private final WhereClauseHandlerMethodArgumentResolver whereClauseHandlerMethodArgumentResolver;

    public WebConfig(WhereClauseHandlerMethodArgumentResolver whereClauseHandlerMethodArgumentResolver) {
        this.whereClauseHandlerMethodArgumentResolver = whereClauseHandlerMethodArgumentResolver;
    }

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // When a request gives no usable Accept header, responses default to HAL JSON, with any
        // media type as a fallback.
        configurer.defaultContentType(MediaTypes.HAL_JSON, MediaType.ALL);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Appended after Spring's built-in resolvers, so it handles only parameters those
        // resolvers do not claim.
        resolvers.add(whereClauseHandlerMethodArgumentResolver);
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // The converter receives the registry itself.
        registry.addConverter(new RangeConverter(registry));
    }

}

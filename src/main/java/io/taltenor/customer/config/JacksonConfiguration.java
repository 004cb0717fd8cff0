/*
 * Registers semver and supplier (de)serializer beans and an HTTP message converter, so endpoints
 * can read and write application/yaml using a copy of the main ObjectMapper's configuration. That
 * copy runs on a YAML factory with minimal quoting and a custom name check that leaves keys
 * starting with "." unquoted.
 */
package io.taltenor.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.util.StringQuotingChecker;

import io.taltenor.common.util.jackson.SemverDeserializer;
import io.taltenor.common.util.jackson.SemverSerializer;
import io.taltenor.common.util.jackson.SupplierDeserializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;

@Configuration
public class JacksonConfiguration {

    @Bean
    public SemverSerializer semverSerializer() {
        return new SemverSerializer();
    }

    @Bean
    public SemverDeserializer semverDeserializer() {
        return new SemverDeserializer();
    }

    @Bean
    public SupplierDeserializer supplierDeserializer() {
        return new SupplierDeserializer();
    }

    @Bean
    public AbstractJackson2HttpMessageConverter yamlHttpMessageConverter(ObjectMapper objectMapper) {
        // The factory is rebuilt only to install the custom quoting checker; MINIMIZE_QUOTES is
        // then enabled on the built factory when the mapper is copied.
        YAMLFactory yamlFactory = new YAMLFactory()
                .rebuild()
                .stringQuotingChecker(new CustomYamlStringQuotingChecker())
                .build();
        // minimize quotes, but names starting with "." are left unquoted by CustomYamlStringQuotingChecker
        ObjectMapper yamlObjectMapper = objectMapper.copyWith(yamlFactory.enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));
        // The empty anonymous subclass is needed because the converter class is abstract; as a
        // bean, Spring MVC uses it for application/yaml request and response bodies.
        return new AbstractJackson2HttpMessageConverter(yamlObjectMapper, MediaType.parseMediaType("application/yaml")) {};
    }

    private static class CustomYamlStringQuotingChecker extends StringQuotingChecker.Default {
        @Override
        public boolean needToQuoteName(String name) {
            // A key such as ".config" is written bare instead of quoted; null and every other name
            // fall through to the default rule.
            if (name != null && name.startsWith(".")) return false;
            return super.needToQuoteName(name);
        }
    }
}

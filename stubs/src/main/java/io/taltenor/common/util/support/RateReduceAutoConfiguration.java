/*
 * Replacement of the maker's common library (not the real thing): registers the @RateReduce
 * aspect (listed in META-INF/spring/...AutoConfiguration.imports of stubs/).
 */
package io.taltenor.common.util.support;

import io.taltenor.customer.util.ScheduledWorker;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

@AutoConfiguration
public class RateReduceAutoConfiguration {

    @Bean
    public RateReduceAspect rateReduceAspect(ObjectProvider<ScheduledWorker> scheduledWorker,
            Environment environment) {
        return new RateReduceAspect(scheduledWorker, environment);
    }
}

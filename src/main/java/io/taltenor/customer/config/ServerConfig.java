/*
 * Declares the shared Spring beans of the customer service: HTTP client builders, a request
 * diagnostics filter, a scheduled worker built on a RedissonClient, a trace-id supplier, bound
 * billing-plan properties, an SMTP mailer, and AWS S3 and parameter-store access. The REST beans
 * form a chain: restTemplateBuilder applies Boot's configurer, and restServiceClient and
 * restClientBuilder are both built from that builder. The mailer exists only under the production,
 * staging or sandbox profiles, and the three AWS beans are not created under test. The S3 client
 * and the storage template are exposed as Suppliers, so each get() builds a new instance.
 */
package io.taltenor.customer.config;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.cloud.aws.parameterstore.AwsV2ParameterStoreTemplate;
import io.taltenor.common.util.cloud.aws.storage.AwsV2StorageTemplate;
import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.common.util.cloud.storage.StorageTemplate;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;
import io.taltenor.common.util.view.DomainResolver;
import io.taltenor.customer.util.ScheduledWorker;
import io.taltenor.messaging.config.EnablePlatformMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RedissonClient;
import org.simplejavamail.api.mailer.Mailer;
import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.mailer.MailerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.client.RestTemplateBuilderConfigurer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.web.client.RestClient;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

@Slf4j
@EnableRetry
@Configuration
@EnablePlatformMessaging
public class ServerConfig {

    @Bean
    public DomainResolver domainResolver(ApplicationContext applicationContext) {
        return new DomainResolver(applicationContext);
    }

    @Bean
    public RestServiceClient restServiceClient(RestTemplateBuilder restTemplateBuilder) {
        return new RestServiceClient(restTemplateBuilder);
    }

    @Bean
    public RestClient.Builder restClientBuilder(RestTemplateBuilder restTemplateBuilder) {
        // The RestTemplate built here supplies its configuration to the RestClient builder, so
        // both client styles share the settings applied by restTemplateBuilder.
        return RestClient.builder(restTemplateBuilder.build());
    }

    @Bean
    public RestTemplateBuilder restTemplateBuilder(RestTemplateBuilderConfigurer restTemplateBuilderConfigurer) {
        // Starts from a bare builder and lets Boot's configurer apply its converters and
        // customizers, because a builder declared here takes the place of Boot's own.
        return restTemplateBuilderConfigurer.configure(new RestTemplateBuilder());
    }

    @Bean
    public DiagnosticsServletFilter diagnosticsServletFilter(
            @Value("${spring.application.name}") String applicationName,
            @Value("${build.project.version}") String buildVersion,
            @Value("${build.timestamp}") String buildTimestamp,
            @Value("${io.taltenor.audit-log.dont-log-payload.url-patterns:}") String auditLogBlackListUrlPatterns) {
        final DiagnosticsServletFilter dsf = new DiagnosticsServletFilter(applicationName, buildVersion, buildTimestamp,
                auditLogBlackListUrlPatterns);
        dsf.setAcceptNfHeaders(true);
        return dsf;
    }

    @Bean
    public ScheduledWorker scheduledWorker(RedissonClient redissonClient) {
        return new ScheduledWorker(redissonClient);
    }

    @Bean
    public Supplier<String> traceIdSupplier(Tracer tracer) {
        // Read on every call, so the result reflects the span current for the caller at that
        // moment; a null tracer or no active span yields an empty string.
        return () -> Optional.ofNullable(tracer)
                .map(Tracer::currentSpan)
                .map(Span::context)
                .map(TraceContext::traceId)
                .orElse("");
    }

    @Bean(name = "billingPlanMap")
    @ConfigurationProperties(prefix = "io.taltenor.customer.billing.plan")
    public Map<String, String> billingPlanMap() {
        return new HashMap<>();
    }

    @Bean
    @Profile({ "production", "staging", "sandbox" })
    public Mailer getMailer(@Value("${io.taltenor.customer.mailer.smtphost}") String smtpHost,
            @Value("${io.taltenor.customer.mailer.smtpport}") int smtpPort,
            @Value("${io.taltenor.customer.mailer.id}") String smtpUser,
            @Value("${io.taltenor.customer.mailer.secret}") String smtpPass) {
        // Logs only the host and port, never the user or secret.
        log.info("Creating a mailer to {}:{}", smtpHost, smtpPort);
        return MailerBuilder.withSMTPServer(smtpHost, smtpPort, smtpUser, smtpPass)
                .withTransportStrategy(TransportStrategy.SMTP_TLS)
                .withSessionTimeout(10 * 1000)
                .withDebugLogging(false)
                .buildMailer();
    }

    @Bean
    @Profile("!test")
    public Supplier<S3Client> s3Client(@Value("${cloud.aws.region.static:us-east-1}") String awsRegion) {
        // The region defaults to us-east-1 when the property is unset, and every get() builds a
        // separate S3Client.
        return () -> S3Client.builder().region(Region.of(awsRegion)).build();
    }

    @Bean
    @Profile("!test")
    public Supplier<StorageTemplate> executionStorageTemplate(
        Supplier<S3Client> s3Client,
        @Value("${customer.process-execution.bucket}") String bucketName) {
        // Calls s3Client.get() on each invocation, so every template gets its own S3Client bound
        // to the configured bucket.
        return () -> AwsV2StorageTemplate.builder()
                .client(s3Client.get())
                .bucket(bucketName)
                .build();
    }

    @Bean
    @Profile("!test")
    public ParameterStoreTemplate parameterTemplate(
            @Value("${cloud.aws.region.static:us-east-1}") String awsRegion,
            @Value("${parameter-store.max-retries:15}") int maxRetryAttempts) {
        // Uses the same region default as the S3 client and retries up to 15 times unless the
        // property overrides it.
        return new AwsV2ParameterStoreTemplate(awsRegion, maxRetryAttempts);
    }

}
